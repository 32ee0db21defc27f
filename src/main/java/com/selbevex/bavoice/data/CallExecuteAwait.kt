/*
 * Turns OkHttp's callback-based enqueue into a suspending call. The coroutine resumes with the
 * response or throws the IOException. Cancelling the coroutine also cancels the HTTP call.
 */
package com.selbevex.bavoice.data

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 挂起等待请求完成；协程取消时同时取消该请求。 */
internal suspend fun Call.executeAwait(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // The IOException is thrown at the suspended call site rather than returned.
            cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // A response that reaches an already cancelled coroutine is closed, not dropped open.
            cont.resume(response) { _: Throwable -> response.close() }
        }
    })
}
