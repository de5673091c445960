/*
 * Resolves the effective APM network and debug flags from two sources: the new extension and the
 * old one. Both flags always come together from a single source, chosen by priority. The new
 * extension wins when it differs from the defaults. Otherwise the old one wins when it differs.
 * Otherwise the new extension's default values are used.
 */
package com.instabug.plugin.newextensions

import com.instabug.plugin.extensions.InstabugExtension

class ExtensionFacade(
    private val newExtension: NewInstabugExtension,
    private val oldExtension: InstabugExtension
) {

    /**
     * An extension counts as configured when either flag differs from network on, debug off.
     */
    private fun isOldExtensionConfigured(): Boolean {
        return !oldExtension.apm.networkEnabled
                || oldExtension.apm.debugEnabled
    }

    private fun isNewExtensionConfigured(): Boolean {
        return !newExtension.apmConfigurations.networkEnabled
                || newExtension.apmConfigurations.debugEnabled
    }

    val isAPMNetworkEnabled: Boolean
        get() {
            // Example: the new extension is untouched and the old one has network off. The new one
            // is not configured, so this returns false from the old extension.
            if (isNewExtensionConfigured()) {
                return newExtension.apmConfigurations.networkEnabled
            }

            if (isOldExtensionConfigured()) {
                return oldExtension.apm.networkEnabled
            }

            return newExtension.apmConfigurations.networkEnabled
        }

    val isAPMDebugEnabled: Boolean
        get() {
            if (isNewExtensionConfigured())
                return newExtension.apmConfigurations.debugEnabled

            if (isOldExtensionConfigured())
                return oldExtension.apm.debugEnabled

            return newExtension.apmConfigurations.debugEnabled
        }

}
