/*
 * Registers two mapping-upload tasks per variant, one for DexGuard APK output and one for bundle
 * output, each reading mapping.txt from a fixed path under the build directory. After project
 * evaluation each task is made the finalizer of the matching DexGuard task when that task exists,
 * and both task providers are returned together.
 */
package com.instabug.plugin.crash

import com.android.build.api.variant.ApplicationVariant
import com.instabug.plugin.crash.tasks.UploadProguardMappingFileTask
import com.instabug.plugin.crash.utilities.capitalize
import com.instabug.plugin.newextensions.NewInstabugExtension
import com.instabug.plugin.utilities.findTaskOrNull
import java.nio.file.Paths
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal class GuardSquareDexGuardRegistry(
    override val project: Project,
    override val variant: ApplicationVariant,
    override val extension: NewInstabugExtension
) : UploadTaskRegistry() {

    override fun registerUploadTask(): List<TaskProvider<UploadProguardMappingFileTask>> {
        val defaultMappingApkTaskName =
            "uploadInstabug" + variant.name.capitalize() + "GuardSquareDexGuardApkMappingFile"

        val defaultMappingApkProvider =
            project.tasks.register(
                defaultMappingApkTaskName,
                UploadProguardMappingFileTask::class.java
            ) { task ->
                val mappingFile = Paths.get(
                    project.buildDir.path,
                    "outputs",
                    "dexguard",
                    "mapping",
                    "apk",
                    variant.name,
                    "mapping.txt"
                )

                // Wrapping in project.provider defers turning the path into a file until the
                // property is read.
                task.defaultMappingFile.set(project.layout.file(project.provider {
                    project.file(mappingFile.toFile())
                }))

                baseTaskConfigurations(task)
            }

        // The lookup waits until evaluation ends; findTaskOrNull gives null when no dexguardApk
        // task exists, and then this upload task has no finalizer link.
        project.afterEvaluate {
            val requiredTask = project.findTaskOrNull(
                "dexguardApk" + variant.name.capitalize()
            )

            requiredTask?.configure { dexguardTask ->
                dexguardTask.finalizedBy(defaultMappingApkProvider)
            }
        }

        val defaultMappingBundleTaskName =
            "uploadInstabug" + variant.name.capitalize() + "GuardSquareDexGuardBundleMappingFile"

        // Same as the APK task, but reads the bundle mapping folder and is paired with the
        // dexguardAab task below.
        val defaultMappingBundleProvider =
            project.tasks.register(
                defaultMappingBundleTaskName,
                UploadProguardMappingFileTask::class.java
            ) { task ->
                val mappingFile = Paths.get(
                    project.buildDir.path,
                    "outputs",
                    "dexguard",
                    "mapping",
                    "bundle",
                    variant.name,
                    "mapping.txt"
                )

                task.defaultMappingFile.set(project.layout.file(project.provider {
                    project.file(mappingFile.toFile())
                }))

                baseTaskConfigurations(task)
            }

        project.afterEvaluate {
            val requiredTask = project.findTaskOrNull(
                "dexguardAab" + variant.name.capitalize()
            )

            requiredTask?.configure { dexguardTask ->
                dexguardTask.finalizedBy(defaultMappingBundleProvider)
            }
        }

        // Both providers are returned even when one or both DexGuard tasks were not found.
        return listOf(defaultMappingApkProvider, defaultMappingBundleProvider)
    }
}
