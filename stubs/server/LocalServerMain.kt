// Stand-in for the app's server (see LocalServer): starts it with the sample data for the start command
// and prints its base URL, to be handed to the app as the system property bavoice.server.
package com.selbevex.bavoice.stubserver

object LocalServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = LocalServer().start().seedSample()
        println(server.baseUrl)
        Thread.currentThread().join()
    }
}
