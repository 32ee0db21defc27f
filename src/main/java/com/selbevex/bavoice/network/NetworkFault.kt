package com.selbevex.bavoice.network

import android.content.Context
import com.selbevex.bavoice.R
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Turns request failures into the message the ui shows. */
object NetworkFault {
    /** True when the failure means the server could not be reached at all. */
    fun isConnectivityFailure(e: Throwable): Boolean {
        var t: Throwable? = e
        while (t != null) {
            if (t is UnknownHostException || t is ConnectException || t is NoRouteToHostException ||
                t is InterruptedIOException || t is SSLException || t is SocketException
            ) {
                return true
            }
            t = t.cause
        }
        return false
    }

    fun userMessage(context: Context, e: Throwable): String {
        if (isConnectivityFailure(e)) return context.getString(R.string.common_network_error)
        return e.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.common_network_error)
    }
}
