/*
 * Variant helpers for the crash upload setup. One combines the GuardSquare check with the build
 * type's minify flag, and another capitalizes names. The rest build a variant's configuration from
 * the extension or get its upload task registry.
 */
package com.instabug.plugin.crash.utilities

import com.android.build.api.variant.ApplicationVariant
import com.instabug.plugin.crash.UploadTaskRegistry
import com.instabug.plugin.newextensions.NewInstabugExtension
import com.instabug.plugin.newextensions.VariantConfigurationsImpl
import com.instabug.plugin.utilities.applicationExtension
import org.gradle.api.Project
import java.util.Locale

/**
 * Checks if the regular Proguard minification is enabled
 */
fun ApplicationVariant.isAGPProGuardMinificationEnabled(project: Project): Boolean {
    // A variant without a build type, or a project with no application extension, counts as not
    // minified.
    val currentBuildType = buildType ?: return false
    return project.applicationExtension?.buildTypes?.getByName(currentBuildType)?.isMinifyEnabled
        ?: false
}

/**
 * The GuardSquare check runs first, and the build type lookup is skipped once it returns true.
 */
internal fun ApplicationVariant.isMinificationEnabled(project: Project, isGuardSquareSupportEnabled: Boolean): Boolean =
    isGuardSquareMinificationEnabled(project, isGuardSquareSupportEnabled) || isAGPProGuardMinificationEnabled(project)

/**
 * Capitalizes only the first index of a string; an empty string gives an empty string.
 */
internal fun String.capitalize(): String {
    if (isEmpty()) return ""
    // Locale.US keeps the result the same under any default locale, so "debug" becomes "Debug".
    return substring(0, 1).uppercase(Locale.US) + substring(1)
}

/**
 * The configuration object is named after the variant and handed to the user's
 * variantConfigurator, and apply returns it once filled.
 */
fun ApplicationVariant.getConfigurations(extension: NewInstabugExtension) = VariantConfigurationsImpl(name).apply {
    extension.crashReportingConfigurations.variantConfigurator(this)
}

internal fun ApplicationVariant.getUploadRegistry(
    project: Project, extension: NewInstabugExtension
) = UploadTaskRegistry.Factory.createUploadRegistry(project, this, extension)
