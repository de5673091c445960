package com.instabug.plugin.utilities

import org.codehaus.groovy.runtime.InvokerHelper
import org.gradle.api.Project

/**
 * The id of the DexGuard plugin, which is also the name of the extension it creates.
 */
private const val DEXGUARD_PLUGIN_ID = "dexguard"

/**
 * Reads plugins whose classes are not on the compile classpath through Groovy's dynamic property
 * and method access, as a build script would.
 */
object GroovyCompat {

    /**
     * True when the DexGuard plugin is applied and its "dexguard" extension holds a configuration
     * named exactly as the variant, the same check as the one for GuardSquare ProGuard.
     */
    fun isDexguardEnabledForVariant(project: Project, variantName: String): Boolean {
        if (!project.plugins.hasPlugin(DEXGUARD_PLUGIN_ID))
            return false

        val dexguardExtension = project.extensions.findByName(DEXGUARD_PLUGIN_ID) ?: return false
        // The extension's class is not on the compile classpath, so its container is read
        // dynamically; an unknown variant name makes findByName give null, hence false.
        val configurations = InvokerHelper.getProperty(dexguardExtension, "configurations")
        return InvokerHelper.invokeMethod(configurations, "findByName", variantName) != null
    }
}
