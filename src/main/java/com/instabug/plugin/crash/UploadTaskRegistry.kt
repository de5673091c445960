/*
 * Base for the per-minifier registries that create mapping upload tasks for a variant. Subclasses
 * supply the project, variant and extension and register their tasks, applying
 * baseTaskConfigurations to fill the shared inputs. Factory picks the subclass by checking
 * GuardSquare ProGuard, then GuardSquare DexGuard, then AGP ProGuard.
 */
package com.instabug.plugin.crash

import com.android.build.api.variant.ApplicationVariant
import com.instabug.plugin.crash.tasks.UploadProguardMappingFileTask
import com.instabug.plugin.crash.utilities.getConfigurations
import com.instabug.plugin.crash.utilities.isAGPProGuardMinificationEnabled
import com.instabug.plugin.crash.utilities.isGuardSquareDexGuardMinificationEnabled
import com.instabug.plugin.crash.utilities.isGuardSquareProGuardMinificationEnabled
import com.instabug.plugin.newextensions.NewInstabugExtension
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal abstract class UploadTaskRegistry {

    protected abstract val project: Project
    protected abstract val variant: ApplicationVariant
    protected abstract val extension: NewInstabugExtension

    /**
     * Values are read when the lambda runs on a task, not when the registry is built.
     * customFileProvided is true exactly when a custom path exists, so a null path leaves
     * customMappingFile unset and the flag false. Version code and name come from the variant's
     * first output only.
     */
    protected val baseTaskConfigurations: UploadProguardMappingFileTask.() -> Unit = {
        val variantConfigurations = variant.getConfigurations(extension)
        val customFilePath = variantConfigurations.getCustomMappingFilePath()
        customFilePath?.let { filePath ->
            customMappingFile.set(project.layout.file(project.provider { project.file(filePath) }))
        }
        customFileProvided.set(customFilePath != null)
        autoUploadEnabled.set(extension.crashReportingConfigurations.autoUploadEnabled)
        applicationToken.set(extension.crashReportingConfigurations.appToken)
        versionCode.set(variant.outputs.first().versionCode)
        versionName.set(variant.outputs.first().versionName)

        extension.crashReportingConfigurations.uploadUrl?.let {
            // When the extension has no upload URL, this property is left unset.
            uploadUrl.set(it)
        }
    }

    /**
     * Returns providers for the tasks it registered.
     */
    abstract fun registerUploadTask(): List<TaskProvider<UploadProguardMappingFileTask>>

    object Factory {
        fun createUploadRegistry(
            project: Project,
            variant: ApplicationVariant,
            extension: NewInstabugExtension,
        ): UploadTaskRegistry? {
            // The first matching check wins, so a variant matching several minifiers gets one
            // registry; null means none matched.
            return when {
                variant.isGuardSquareProGuardMinificationEnabled(project) -> GuardSquareProGuardRegistry(
                    project,
                    variant,
                    extension
                )

                variant.isGuardSquareDexGuardMinificationEnabled(project) -> GuardSquareDexGuardRegistry(
                    project,
                    variant,
                    extension,
                )

                variant.isAGPProGuardMinificationEnabled(project) -> AgpProGuardRegistry(
                    project,
                    variant,
                    extension,
                )

                else -> null
            }
        }
    }
}
