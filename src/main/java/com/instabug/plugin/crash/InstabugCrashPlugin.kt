/*
 * Plugin entry point: it creates the Instabug extension, and only once the Android application
 * plugin is applied does it check each variant, registering mapping upload tasks for those that
 * are both minified and whitelisted.
 */
package com.instabug.plugin.crash

import com.instabug.plugin.crash.utilities.getConfigurations
import com.instabug.plugin.crash.utilities.getUploadRegistry
import com.instabug.plugin.crash.utilities.isMinificationEnabled
import com.instabug.plugin.utilities.createNewInstabugExtensionIfNotCreated
import com.instabug.plugin.utilities.androidExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

private const val ANDROID_APPLICATION_PLUGIN_NAME = "com.android.application"

class InstabugCrashPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val instabugExtension = project.createNewInstabugExtensionIfNotCreated()

        project.pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN_NAME) {
            // Without an Android extension the plugin does nothing further.
            val androidExt = project.androidExtension ?: return@withPlugin
            androidExt.onVariants {
                val isObfuscationEnabled =  it.isMinificationEnabled(project, instabugExtension.crashReportingConfigurations.experimentalGuardSquareSupportEnabled)
                val isWhitelisted = it.getConfigurations(instabugExtension).isWhitelisted()
                // Both conditions must hold; either one failing skips the variant.
                if (!isObfuscationEnabled || !isWhitelisted) return@onVariants

                val uploadRegistry = it.getUploadRegistry(project, instabugExtension)
                // When no registry is returned, no upload task is created for this variant.
                uploadRegistry?.registerUploadTask()
            }
        }
    }

}
