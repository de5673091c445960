package com.instabug.plugin.extensions

import org.gradle.api.Action

/**
 * Root Instabug DSL extension.
 *
 * Use method [.APM] to access [.Instabug] configuration.
 */
open class InstabugExtension {
    /**
     * Created once, so every APM block in the script edits the same instance.
     */
    var apm: APM

    init {
        apm = APM()
    }

    /**
     * Lets Groovy write APM { ... } with APM as the receiver.
     */
    fun APM(action: Action<in APM>) {
        action.execute(apm)
    }

    companion object {
        const val EXTENSION_NAME = "Instabug"
    }
}
