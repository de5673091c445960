/*
 * Holds the Instabug API host name as a compile-time constant.
 */
package com.instabug.plugin.networking

object Constants {
    const val DOMAIN = "api.instabug.com"
}
