package com.selbevex.bavoice.network

import android.content.Context
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.util.AuditLogger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The app-wide OkHttp client. Every request goes to the base URL named by the system property
 * `bavoice.server` (scheme, host and port are replaced; path and query are kept); when the property
 * is unset the URL stays as it is. The stored client access token and user session token travel as
 * the headers `X-Client-Token` and `Authorization: Bearer …`. Each call, a failed one too, is recorded
 * in the audit log as a "network" entry "url=…\nresponse=…"; only text and JSON bodies are read into
 * it, never downloads (zips, images, audio).
 */
object OkHttpProvider {
    const val SERVER_PROPERTY = "bavoice.server"
    private const val MAX_LOGGED_BODY_BYTES = 16L * 1024

    @Volatile
    private var prefs: AppPreferences? = null

    fun init(context: Context) {
        prefs = AppPreferences(context.applicationContext)
    }

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()
                val builder = original.newBuilder()
                val base = System.getProperty(SERVER_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }?.toHttpUrlOrNull()
                if (base != null) {
                    builder.url(
                        original.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                    )
                }
                prefs?.let { p ->
                    p.accessToken?.takeIf { it.isNotBlank() }?.let { builder.header("X-Client-Token", it) }
                    p.userSessionToken?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
                }
                val request = builder.build()
                val action = "${request.method} ${request.url.encodedPath}"
                val response = try {
                    chain.proceed(request)
                } catch (e: IOException) {
                    AuditLogger.record("network", action, false, "url=${request.url}\nresponse=$e")
                    throw e
                }
                val type = response.body?.contentType()
                val body = if (type?.type == "text" || type?.subtype == "json") {
                    response.peekBody(MAX_LOGGED_BODY_BYTES).string()
                } else {
                    "HTTP ${response.code} $type"
                }
                AuditLogger.record("network", action, response.isSuccessful, "url=${request.url}\nresponse=$body")
                response
            }
            .build()
    }
}
