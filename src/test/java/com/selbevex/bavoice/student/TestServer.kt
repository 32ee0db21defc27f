package com.selbevex.bavoice.student

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample

/**
 * AndroidViewModelFactory.getInstance, which the default view model factory calls, keeps the first Application it
 * is given for the whole JVM, while each Robolectric test has its own: forgotten, view models get this test's.
 */
internal fun forgetTheApplicationOfTheLastTest() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Starts the local server with its sample data and points the app (setting, client token) at it. */
internal fun startTestServer(context: Context): LocalServer {
    forgetTheApplicationOfTheLastTest()
    val server = LocalServer().start().seedSample()
    System.setProperty(OkHttpProvider.SERVER_PROPERTY, server.baseUrl)
    OkHttpProvider.init(context)
    AppPreferences(context).accessToken = "test-client-token"
    server.clientTokens += "test-client-token"
    return server
}
