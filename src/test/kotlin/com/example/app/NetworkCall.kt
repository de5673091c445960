package com.example.app

import java.net.URL
import java.net.URLConnection

/** App code for the transform tests: one URL.openConnection() call site. */
class NetworkCall {
    /**
     * The transform tests expect this call to be rewritten to URLConnectionHandler.openConnection.
     */
    fun open(url: String): URLConnection = URL(url).openConnection()
}
