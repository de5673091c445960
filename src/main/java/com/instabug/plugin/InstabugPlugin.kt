package com.instabug.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.instabug.plugin.dependencies.DependencyManager
import com.instabug.plugin.logging.InstabugPluginLogger
import com.instabug.plugin.newextensions.ExtensionFacade
import com.instabug.plugin.utilities.createInstabugExtensionIfNotCreated
import com.instabug.plugin.utilities.createNewInstabugExtensionIfNotCreated
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Plugin constructs, configures and coordinates the different build components
 * for Instabug App Build tasks.
 *
 * The plugin carries out the following tasks:
 *
 * - Creates & configures the InstabugExtension for the project
 * - Registers a transform that instruments the project's classes
 */
@Suppress("unused")
class InstabugPlugin : Plugin<Project> {

    /**
     * Applying this plugin before com.android.application fails the build, because the app plugin
     * must already be present for the android extension lookup below to succeed.
     */
    override fun apply(target: Project) {
        val isAndroid = target.plugins.hasPlugin(AppPlugin::class.java)

        if (!isAndroid) {
            throw GradleException("'com.android.application' plugin required.")
        }

        // Obtain [android] extension
        val android = target.extensions.getByType(AppExtension::class.java)

        // create [instabug] extension
        val extension = target.createInstabugExtensionIfNotCreated()

        /**
         * create [newInstabugExtension] extension.
         * The old [Instabug] extension is kept alongside it.
         */
        val newExtension = target.createNewInstabugExtensionIfNotCreated()

        // Both the new and the old extension go into one facade, so the logger and the transformer
        // read settings through a single object.
        val extensionFacade = ExtensionFacade(newExtension, extension)

        // The logger is set up before the transform is registered, so instrumentation code can log
        // through InstabugPluginLogger.instance.
        InstabugPluginLogger.init(extensionFacade)

        // register the [Transformer]
        android.registerTransform(
            Transformer(android, extensionFacade)
        )

        // listen to dependency resolution of the project
        target.gradle.addListener(
            DependencyManager(target)
        )
    }
}
