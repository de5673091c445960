package sample

import com.instabug.plugin.crash.tasks.UploadProguardMappingFileTask
import com.instabug.plugin.directoryInput
import com.instabug.plugin.evaluate
import com.instabug.plugin.gradleProject
import com.instabug.plugin.jarInput
import com.instabug.plugin.runTransform
import receiver.MappingFileReceiver
import java.io.File
import kotlin.system.exitProcess

/**
 * Does Gradle's part for the app in sample/: builds it from its build.gradle, prints each upload
 * task and what it finalizes, runs the uploads against the stand-in receiver, then runs the
 * registered transform over the class folders and jars named in [args] into target/sample-output.
 */
fun main(args: Array<String>) {
    val project = gradleProject(File("sample").absoluteFile)
    MappingFileReceiver().use { receiver ->
        project.extensions.extraProperties["uploadUrl"] = receiver.url
        project.apply(mapOf("from" to "build.gradle"))
        project.evaluate()

        for (upload in project.tasks.withType(UploadProguardMappingFileTask::class.java)) {
            // Gradle's own build-setup tasks can't be made in a ProjectBuilder project: skipped.
            val finalized = project.tasks.names
                .mapNotNull { runCatching { project.tasks.getByName(it) }.getOrNull() }
                .filter { upload in it.finalizedBy.getDependencies(it) }
            println("${upload.name} finalizes ${finalized.map { it.name }}")
            // Each upload is run directly, whether or not the task it finalizes would run.
            upload.uploadMappingFile()
            println("receiver got ${receiver.fields} and the file ${receiver.fileName}")
        }
    }

    val out = File("target/sample-output").absoluteFile
    val inputs = args.map { File(it).absoluteFile }
        .map { if (it.isDirectory) directoryInput(it.name, it) else jarInput(it) }
    project.runTransform(inputs, out)
    println("transformed ${inputs.map { it.name }} into $out")
    // Gradle's worker threads would keep the JVM running.
    exitProcess(0)
}
