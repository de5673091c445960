package com.instabug.plugin.newextensions

import java.util.Locale

/**
 * Holds the crash reporting settings from the "crashReporting" block of the new extension.
 */
class CrashReportingConfigurations {

    /**
     * <b>Insta Token:</b> A unique key used to identify and authorize an application.
     */
    var appToken: String? = null

    /**
     * <b>Upload URL:</b> The URL that will receive the build's mapping file.
     */
    var uploadUrl: String? = null

    /**
     * <b>ProGuard/R8 obfuscation Enabled:</b> Whether the mapping file will be
     * sent to the backend.
     *
     *
     * <b>Default:</b> `false`
     */
    var autoUploadEnabled = false

    /**
     * <b>Guard Square obfuscation support (Experimental):</b> Whether support for
     * APKs obfuscated using GuardSquare is enabled.
     *
     *
     * <b>Default:</b> `false`
     */
    var experimentalGuardSquareSupportEnabled: Boolean = false

    /**
     * Build variants configurations property, which is a function with a closure
     * to allow users to customize their project as needed.
     * To configure some build variants, the closure will hold the variant name
     * and will return an instance of mapping to set up the necessary configs.
     * By default, variants whose name contains "debug" are not whitelisted.
     * @see VariantConfigurations documentation on how to configure a build variant
     */
    internal var variantConfigurator: (VariantConfigurations) -> Unit =
        { configurations: VariantConfigurations ->
            val name = configurations.name.lowercase(Locale.US)
            if (name.contains("debug")) {
                // Only debug variants are turned off here; every other variant keeps its
                // whitelisted state.
                configurations.setWhitelisted(false)
            }
        }
        /**
         * A private setter means build scripts can only replace the closure through
         * variantConfigurations.
         */
        private set

    /**
     * Replaces the built-in rule outright, so debug variants stay whitelisted unless the new
     * closure turns them off.
     */
    fun variantConfigurations(configurator: (VariantConfigurations) -> Unit) {
        this.variantConfigurator = configurator
    }

}
