package com.instabug.plugin.crash

import com.android.build.gradle.AppExtension
import com.instabug.plugin.androidProject
import com.instabug.plugin.crash.tasks.UploadProguardMappingFileTask
import com.instabug.plugin.evaluate
import com.instabug.plugin.newextensions.CrashReportingConfigurations
import com.instabug.plugin.newextensions.NewInstabugExtension
import dexguard.DexGuardExtension
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import proguard.gradle.plugin.android.dsl.ProGuardAndroidExtension
import receiver.MappingFileReceiver

class InstabugCrashPluginTest {

    /**
     * This is the release upload task expected when the app plugin itself minifies. uploadTask
     * fetches it by this name.
     */
    private val agpUpload = "uploadInstabugReleaseAgpProGuardMappingFile"

    /**
     * An app project with the crash plugin applied by id, release minified unless [minified] is
     * false, [beforeEvaluate] run on it and the crash reporting block configured, then evaluated.
     */
    private fun crashProject(
        minified: Boolean = true,
        beforeEvaluate: (Project) -> Unit = {},
        crashReporting: CrashReportingConfigurations.() -> Unit = {}
    ): Project {
        val project = androidProject()
        project.pluginManager.apply("com.instabug.plugin.crash")
        // This must be set before evaluation, because variants and their tasks are created during
        // evaluate.
        project.extensions.getByType(AppExtension::class.java).buildTypes.getByName("release").isMinifyEnabled = minified
        // This runs after the plugin is applied but before evaluation, while other plugins can
        // still change what the variant tasks look like.
        beforeEvaluate(project)
        project.extensions.getByType(NewInstabugExtension::class.java).crashReporting { it.crashReporting() }
        project.evaluate()
        return project
    }

    /**
     * Names of the tasks set to run after the named one.
     */
    private fun Project.finalizersOf(taskName: String) =
        tasks.getByName(taskName).finalizedBy.getDependencies(null).map { it.name }

    @Test
    fun agpMinifiedWhitelistedVariantsGetAnUploadThatFinalizesR8() {
        val project = crashProject()
        // R8 minifying release is followed by the upload. The debug build type, not minified by
        // default, gets no upload task at all.
        assertEquals(listOf(agpUpload), project.finalizersOf("minifyReleaseWithR8"))
        assertEquals(emptyList<String>(), project.tasks.names.filter { it.startsWith("uploadInstabugDebug") })

        // Turning the whitelist off removes the task, and so does leaving minification off. The
        // empty variantConfigurations block there shows that merely opening it does not bring the
        // task back.
        assertNull(crashProject { variantConfigurations { it.setWhitelisted(false) } }.tasks.findByName(agpUpload))
        assertNull(crashProject(minified = false) { variantConfigurations { } }.tasks.findByName(agpUpload))
    }

    @Test
    fun guardSquareProGuardVariantGetsAnUploadOnlyWithTheFlag() {
        // Registers a configuration named like the release variant, so that variant counts as
        // handled by this plugin.
        val proguard: (Project) -> Unit = { project ->
            project.pluginManager.apply("com.guardsquare.proguard")
            project.extensions.getByType(ProGuardAndroidExtension::class.java).configurations.register("release")
        }
        val upload = "uploadInstabugReleaseGuardSquareProGuardMappingFile"

        assertNotNull(crashProject(false, proguard) { experimentalGuardSquareSupportEnabled = true }.tasks.findByName(upload))
        assertNull(crashProject(false, proguard).tasks.findByName(upload))
    }

    @Test
    fun dexGuardUploadsFinalizeTheApkAndBundleTasks() {
        // GroovyCompat.isDexguardEnabledForVariant finds the plugin by id and this configuration
        // by the variant's name.
        val project = crashProject(false, { project ->
            project.pluginManager.apply("dexguard")
            project.extensions.getByType(DexGuardExtension::class.java).configurations.register("release")
        }) { experimentalGuardSquareSupportEnabled = true }

        // Separate uploads follow the apk and the app bundle task, each named after the output it
        // maps.
        assertEquals(listOf("uploadInstabugReleaseGuardSquareDexGuardApkMappingFile"),
            project.finalizersOf("dexguardApkRelease"))
        assertEquals(listOf("uploadInstabugReleaseGuardSquareDexGuardBundleMappingFile"),
            project.finalizersOf("dexguardAabRelease"))
    }

    /** The release upload task of a minified project that uploads to [url] with [token]. */
    private fun uploadTask(
        url: String,
        token: String? = "app-token",
        autoUpload: Boolean = true,
        crashReporting: CrashReportingConfigurations.() -> Unit = {}
    ): UploadProguardMappingFileTask {
        // Token, auto upload and URL are set first, then the case's own block runs and can
        // override them.
        val project = crashProject {
            appToken = token
            autoUploadEnabled = autoUpload
            uploadUrl = url
            crashReporting()
        }
        return project.tasks.getByName(agpUpload) as UploadProguardMappingFileTask
    }

    private fun UploadProguardMappingFileTask.writeDefaultMapping(text: String) =
        defaultMappingFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(text)
        }

    @Test
    fun uploadSendsTheMappingFileTokenAndVersion() = MappingFileReceiver().use { receiver ->
        val task = uploadTask(receiver.url)
        val mapping = task.writeDefaultMapping("com.example.app.NetworkCall -> a:\n")

        // Runs the task action directly, outside Gradle's task execution.
        task.uploadMappingFile()
        // The receiver keeps fields only from an upload it accepted. app_version carries
        // versionCode 42 and versionName 1.2 from androidProject, as JSON.
        assertEquals(
            mapOf("os" to "android", "application_token" to "app-token", "app_version" to """{"code":"42", "name":"1.2"}"""),
            receiver.fields
        )
        assertEquals("mapping.txt", receiver.fileName)
        assertArrayEquals(mapping.readBytes(), receiver.fileBytes)

        // The custom path is resolved against the project folder, and the uploaded file name is
        // that file's own name.
        val custom = uploadTask(receiver.url) {
            variantConfigurations { it.setCustomMappingFilePath("custom-mapping.txt") }
        }
        custom.project.file("custom-mapping.txt").writeText("custom")
        custom.uploadMappingFile()
        assertEquals("custom-mapping.txt", receiver.fileName)
        assertEquals("custom", String(receiver.fileBytes!!))
    }

    @Test
    fun uploadSkipsWhenDisabledAndFailsWithoutTokenFileOrSuccess() = MappingFileReceiver().use { receiver ->
        uploadTask(receiver.url, autoUpload = false).apply { writeDefaultMapping("mapping") }.uploadMappingFile()
        assertNull(receiver.fileName)

        val noToken = uploadTask(receiver.url, token = null).apply { writeDefaultMapping("mapping") }
        // A missing token, a missing mapping file and a non-200 answer each end in a
        // GradleException.
        assertThrows(GradleException::class.java) { noToken.uploadMappingFile() }
        val noMapping = uploadTask(receiver.url)
        assertThrows(GradleException::class.java) { noMapping.uploadMappingFile() }
        // No context is registered for the swapped path, so the JDK server answers 404 and the
        // receiving handler never runs.
        val notFound = uploadTask(receiver.url.replace(MappingFileReceiver.PATH, "/unknown"))
            .apply { writeDefaultMapping("mapping") }
        assertThrows(GradleException::class.java) { notFound.uploadMappingFile() }
        // None of the failing cases left a file recorded, so none was accepted as an upload.
        assertNull(receiver.fileName)
    }
}
