package com.selbevex.bavoice.network

import android.content.Context
import com.selbevex.bavoice.data.AppPreferences
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app-wide OkHttp client. Every request goes to the base URL named by the system property
 * `bavoice.server` (scheme, host and port are replaced; path and query are kept); when the property
 * is unset the URL stays as it is. The stored client access token and user session token travel as
 * the headers `X-Client-Token` and `Authorization: Bearer …`.
 */
object OkHttpProvider {
    const val SERVER_PROPERTY = "bavoice.server"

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
                chain.proceed(builder.build())
            }
            .build()
    }
}
