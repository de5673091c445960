/*
 * Keeps one process-wide logger, set by init and read through instance, that prints prefixed
 * messages only while the extension reports APM debug enabled.
 */
package com.instabug.plugin.logging

import com.instabug.plugin.newextensions.ExtensionFacade

class InstabugPluginLogger(private val extension: ExtensionFacade){

    private val prefix: String = "InstabugPlugin: "

    fun log(message: String){
        if (instance?.extension?.isAPMDebugEnabled == true) {
            println("$prefix $message")
        }
    }

    companion object{
        private var instabugPluginLogger : InstabugPluginLogger? = null

        fun init(extension: ExtensionFacade){
            instabugPluginLogger = InstabugPluginLogger(extension)
        }
        val instance: InstabugPluginLogger?
            get() = instabugPluginLogger
    }
}
