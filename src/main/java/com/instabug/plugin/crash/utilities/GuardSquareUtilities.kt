/*
 * Decides whether an Android application variant is minified by a GuardSquare tool. ProGuard
 * counts only when its Gradle plugin is applied, its extension exists and it has a configuration
 * for the variant; the other path is whatever GroovyCompat reports for the variant name. The
 * overload with a flag skips both checks when support is off.
 */
package com.instabug.plugin.crash.utilities

import com.android.build.api.variant.ApplicationVariant
import com.instabug.plugin.utilities.GroovyCompat
import org.gradle.api.Project
import proguard.gradle.plugin.android.dsl.ProGuardAndroidExtension

private const val GUARD_SQUARE_PROGUARD_PLUGIN_ID = "com.guardsquare.proguard"

fun ApplicationVariant.isGuardSquareProGuardMinificationEnabled(project: Project): Boolean {
    //Check for the ProGuard plugin
    val isGuardSquareProGuardPluginApplied = project.plugins.hasPlugin(GUARD_SQUARE_PROGUARD_PLUGIN_ID)
    // Returning here means the extension lookup runs only when the plugin id is present.
    if (!isGuardSquareProGuardPluginApplied)
        return false

    //Check that the extension for the plugin is present
    val proguardPluginConfiguration = project.extensions.findByType(ProGuardAndroidExtension::class.java)
        ?: return false

    //Check that the variant has a corresponding ProGuard configuration
    val variantSpecificProguardConfiguration =
        proguardPluginConfiguration.configurations.findByName(name)

    // A configuration must be registered under the exact variant name, such as "release". An
    // applied plugin without one counts as not minifying.
    return variantSpecificProguardConfiguration != null
}

fun ApplicationVariant.isGuardSquareDexGuardMinificationEnabled(project: Project): Boolean {
    // Check for DexGuard plugin
    return GroovyCompat.isDexguardEnabledForVariant(project, this.name)
}

fun ApplicationVariant.isGuardSquareMinificationEnabled(project: Project): Boolean {
    return isGuardSquareProGuardMinificationEnabled(project) ||
                isGuardSquareDexGuardMinificationEnabled(project)
}

fun ApplicationVariant.isGuardSquareMinificationEnabled(project: Project, isGuardSquareSupportEnabled: Boolean): Boolean {
    return if(isGuardSquareSupportEnabled) {
        isGuardSquareMinificationEnabled(project)
    } else {
        // With support disabled, no plugin or extension lookup is made at all.
        false
    }
}
