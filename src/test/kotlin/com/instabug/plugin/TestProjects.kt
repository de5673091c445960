package com.instabug.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.instabug.library.apmokhttplogger.InstabugAPMOkhttpInterceptor
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.nio.file.Files

/** A Gradle project in [dir], offline, whose local.properties points at the SDK stand-in. */
fun gradleProject(dir: File): Project {
    // The path is made absolute because local.properties is read from the project folder, not the
    // working directory.
    val sdk = File(System.getProperty("android.sdk", "target/android-sdk")).absolutePath
    File(dir, "local.properties").writeText("sdk.dir=$sdk")
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    // Offline keeps dependency resolution from reaching any repository.
    project.gradle.startParameter.isOffline = true
    return project
}

/**
 * A Gradle project in a new folder with the real com.android.application plugin applied, as an
 * app build has it before it applies the plugins.
 */
fun androidProject(): Project {
    val project = gradleProject(Files.createTempDirectory("app").toFile())
    project.pluginManager.apply("com.android.application")
    project.extensions.getByType(AppExtension::class.java).apply {
        namespace = "com.example.app"
        compileSdkVersion(33)
        // The upload tests expect versionCode 42 and versionName 1.2 in app_version.
        defaultConfig.versionCode = 42
        defaultConfig.versionName = "1.2"
    }
    return project
}

/** Runs the project's afterEvaluate actions, where AGP creates the variants. */
fun Project.evaluate() {
    (this as ProjectInternal).evaluate()
}

/**
 * Runs the project's registered transform as AGP's transform task does, the app-side stand-ins
 * among the referenced inputs; each input's output goes to out/<name>.
 */
fun Project.runTransform(inputs: List<QualifiedContent>, out: File, incremental: Boolean = false) {
    val transformInput = object : TransformInput {
        override fun getJarInputs() = inputs.filterIsInstance<JarInput>()
        override fun getDirectoryInputs() = inputs.filterIsInstance<DirectoryInput>()
    }
    val referencedInput = object : TransformInput {
        override fun getJarInputs() = emptyList<JarInput>()
        override fun getDirectoryInputs() =
            listOf(directoryInput("stand-ins", locationOf(InstabugAPMOkhttpInterceptor::class.java)))
    }
    val invocation = object : TransformInvocation {
        // Nothing here sets a context, so a transform that reads it fails the run.
        override fun getContext() = throw UnsupportedOperationException()
        override fun getInputs() = listOf(transformInput)
        override fun getReferencedInputs() = listOf(referencedInput)
        override fun getSecondaryInputs() = emptyList<Nothing>()
        override fun isIncremental() = incremental
        override fun getOutputProvider() = object : TransformOutputProvider {
            override fun deleteAll() {
                // deleteAll clears the whole out folder, outputs of earlier runs included.
                out.deleteRecursively()
            }

            // Every output goes to out/<name>, whatever its types, scopes or format, so two inputs
            // with one name share a folder.
            override fun getContentLocation(
                name: String,
                types: Set<QualifiedContent.ContentType>,
                scopes: MutableSet<in QualifiedContent.Scope>,
                format: Format
            ) = File(out, name)
        }
    }
    // single() fails unless the plugin registered exactly one transform.
    extensions.getByType(AppExtension::class.java).transforms.single().transform(invocation)
}

/** A class folder input; [changes] are what an incremental run reports. */
fun directoryInput(name: String, dir: File, changes: Map<File, Status> = emptyMap()) = object : DirectoryInput {
    override fun getName() = name
    override fun getFile() = dir
    override fun getContentTypes() = setOf(QualifiedContent.DefaultContentType.CLASSES)
    override fun getScopes() = mutableSetOf<QualifiedContent.Scope>(QualifiedContent.Scope.PROJECT)
    override fun getChangedFiles() = changes
}

/** A library jar input, named as the jar; [status] is what an incremental run reports. */
fun jarInput(jar: File, status: Status = Status.NOTCHANGED) = object : JarInput {
    override fun getName() = jar.name
    override fun getFile() = jar
    override fun getContentTypes() = setOf(QualifiedContent.DefaultContentType.CLASSES)
    override fun getScopes() = mutableSetOf<QualifiedContent.Scope>(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    override fun getStatus() = status
}

/** The folder or jar a class was loaded from. */
fun locationOf(type: Class<*>) = File(type.protectionDomain.codeSource.location.toURI())
