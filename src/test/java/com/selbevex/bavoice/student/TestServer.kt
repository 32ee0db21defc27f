package com.selbevex.bavoice.student

import android.content.Context
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample

/** Starts the local server with its sample data and points the app (setting, client token) at it. */
internal fun startTestServer(context: Context): LocalServer {
    val server = LocalServer().start().seedSample()
    System.setProperty(OkHttpProvider.SERVER_PROPERTY, server.baseUrl)
    OkHttpProvider.init(context)
    AppPreferences(context).accessToken = "test-client-token"
    server.clientTokens += "test-client-token"
    return server
}
