/*
 * Posts an empty JSON object to the token exchange endpoint on the IO dispatcher and returns the
 * trimmed client_bearer string inside a Result. Every failure becomes a Result.failure that
 * carries the most specific message available: an HTTP error, ok=false, an unparsable body or a
 * missing token.
 */
package com.selbevex.bavoice.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Exchanges for the client bearer token that is stored as the app's access token. */
class ClientAuthRepository {
    private val gson = Gson()

    private fun exchangeUrl(): String = "https://api.app.example/api/app/token/exchange"

    private data class TokenExchangeResponse(
        @SerializedName("ok") val ok: Boolean = false,
        @SerializedName("message") val message: String? = null,
        @SerializedName("client_bearer") val clientBearer: String? = null,
    )

    suspend fun exchangeToken(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(exchangeUrl())
                .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val body = OkHttpProvider.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // On a non-2xx status the body is still read first, so the server's message
                // becomes the error text, with HTTP <code> as the fallback.
                if (!resp.isSuccessful) {
                    val msg = runCatching { gson.fromJson(text, TokenExchangeResponse::class.java).message }.getOrNull()
                    throw IllegalStateException(msg?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}")
                }
                text
            }
            // Gson returns null for an empty body, and that is treated the same as ok=false.
            val parsed = gson.fromJson(body, TokenExchangeResponse::class.java)
            if (parsed == null || !parsed.ok) {
                throw IllegalStateException(parsed?.message?.takeIf { it.isNotBlank() } ?: "ok=false")
            }
            // A token that is null or only whitespace is a failure, never an empty success.
            parsed.clientBearer?.trim()?.takeIf { it.isNotEmpty() } ?: throw IllegalStateException("client_bearer 为空")
        }
    }
}
