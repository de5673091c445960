// Stand-in for the app-side SDK class that instrumented call sites call; the tests load it with
// the transformed classes. It opens the connection as the original call site did.
package com.instabug.apm.networkinterception

import java.net.URL
import java.net.URLConnection

object URLConnectionHandler {

    @JvmStatic
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
