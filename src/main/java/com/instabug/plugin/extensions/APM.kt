package com.instabug.plugin.extensions

/**
 * Instabug APM DSL extension.
 *
 * Use method [.networkInterceptingEnabled] to enabled/disable automatic network interception.
 *
 * ```groovy
 *
 *   Instabug{
 *       APM {
 *           networkInterceptingEnabled false
 *           debugEnabled false
 *       }
 *   }
 *
 * ```
 */
class APM {
    /**
     * The DSL method is networkInterceptingEnabled, but the value is stored here as
     * networkEnabled.
     */
    var networkEnabled = DEFAULT_NETWORK

    var debugEnabled = DEFAULT_DEBUG
    fun networkInterceptingEnabled(enabled: Boolean) {
        networkEnabled = enabled
    }

    fun debugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    /**
     * Defaults used until the build script sets a value: interception on, debug output off.
     */
    companion object {
        const val DEFAULT_NETWORK = true
        const val DEFAULT_DEBUG = false
    }
}
