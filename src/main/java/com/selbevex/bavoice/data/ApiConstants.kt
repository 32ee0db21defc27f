package com.selbevex.bavoice.data

import com.selbevex.bavoice.network.OkHttpProvider

object ApiConstants {
    /** Base URL of the API; the system property `bavoice.server` replaces it when set. */
    const val BASE_URL = "https://api.app.example"

    /** Client bearer token used instead of the exchange; empty when none is set. */
    const val BEARER_TOKEN_OVERRIDE = ""

    private fun baseUrl(): String =
        System.getProperty(OkHttpProvider.SERVER_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: BASE_URL

    /** Blank gives null, an http(s) URL is kept, a relative path is joined to the base URL. */
    fun absoluteUrl(pathOrUrl: String?): String? {
        val raw = pathOrUrl?.trim()
        if (raw.isNullOrEmpty()) return null
        if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) return raw
        return baseUrl().trimEnd('/') + "/" + raw.trimStart('/')
    }
}
