package com.instabug.plugin.newextensions

/**
 * Wrapper object for the configurations related to APM.
 */
class APMConfigurations {

    companion object {
        /**
         * Whether APM Network feature is enabled. By default, it's enabled.
         */
        const val NETWORK_DEFAULT = true

        /**
         * Whether APM Debugger feature is enabled. By default, it's disabled.
         */
        const val DEBUG_DEFAULT = false
    }

    /**
     * Starts at the default, so the facade reads a value still equal to true as untouched unless
     * debug was turned on.
     */
    var networkEnabled: Boolean = NETWORK_DEFAULT

    /**
     * Only a true value counts as a setting; keeping the false default looks the same as never
     * configuring it.
     */
    var debugEnabled: Boolean = DEBUG_DEFAULT

}
