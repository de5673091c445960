package com.instabug.plugin.crash

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationVariant
import com.instabug.plugin.crash.tasks.UploadProguardMappingFileTask
import com.instabug.plugin.crash.utilities.capitalize
import com.instabug.plugin.newextensions.NewInstabugExtension
import com.instabug.plugin.utilities.findTasks
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal class AgpProGuardRegistry(
    override val project: Project,
    override val variant: ApplicationVariant,
    override val extension: NewInstabugExtension
) : UploadTaskRegistry() {

    override fun registerUploadTask(): List<TaskProvider<UploadProguardMappingFileTask>> {
        val task = project.tasks.register(
            "uploadInstabug" + variant.name.capitalize() + "AgpProGuardMappingFile",
            UploadProguardMappingFileTask::class.java
        ) {
            // The artifact comes as a provider, so the mapping file is resolved when the task
            // needs it rather than at registration.
            it.defaultMappingFile.set(
                variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
            )
            baseTaskConfigurations(it)
        }

        // Finalize the variant's R8 or ProGuard minify task, if one exists,
        // with the upload task
        project.afterEvaluate {
            // firstOrNull takes the first task findTasks returns; when neither minify task exists,
            // no finalizer is set and the upload task stays registered but unattached.
            val requiredTask = project.findTasks(
                listOf(
                    "minify${variant.name.capitalize()}WithR8",
                    "minify${variant.name.capitalize()}WithProguard"
                )
            ).firstOrNull()

            requiredTask?.configure { minifyTask ->
                minifyTask.finalizedBy(task)
            }
        }

        return listOf(task)
    }
}
