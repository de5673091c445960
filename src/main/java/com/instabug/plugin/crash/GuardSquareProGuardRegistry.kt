/*
 * Registers, for one application variant, a task that uploads the ProGuard mapping file, pointing
 * it by default at build/outputs/proguard/<variant>/mapping/mapping.txt and then applying the
 * shared settings from the base registry. After project evaluation it tries to make the variant's
 * ProGuard transform task finalized by that upload.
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

internal class GuardSquareProGuardRegistry(
    override val project: Project,
    override val variant: ApplicationVariant,
    override val extension: NewInstabugExtension,
) : UploadTaskRegistry() {
    override fun registerUploadTask(): List<TaskProvider<UploadProguardMappingFileTask>> {

        // The name embeds the capitalized variant name, so each variant gets its own task; variant
        // release gives uploadInstabugReleaseGuardSquareProGuardMappingFile.
        val uploadFileTask =
            project.tasks.register(
                "uploadInstabug${variant.name.capitalize()}GuardSquareProGuardMappingFile",
                UploadProguardMappingFileTask::class.java,
            ) {
                val defaultMapping =
                    Paths.get(
                        project.buildDir.path,
                        "outputs",
                        "proguard",
                        variant.name,
                        "mapping",
                        "mapping.txt",
                    )
                // The file is built inside a provider, so it is only resolved when the property is
                // queried.
                val defaultMappingProvider =
                    project.layout.file(project.provider {
                        project.file(defaultMapping.toFile())
                    })
                it.defaultMappingFile.set(defaultMappingProvider)
                baseTaskConfigurations(it)
            }
        // Run the upload once the legacy ProGuard transform task for this variant finishes
        project.afterEvaluate {
            // If no task with this name is found, the upload task stays registered but is attached
            // to nothing.
            project.findTaskOrNull(listOf("transformClassesAndResourcesWithProguardTransformFor${variant.name.capitalize()}"))?.configure {
                it.finalizedBy(uploadFileTask)
            }
        }
        return listOf(uploadFileTask)
    }
}
