package com.instabug.plugin

import com.android.build.gradle.AppExtension
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.nio.file.Files

/**
 * A Gradle project in a new folder, offline, with the SDK stand-in and the real
 * com.android.application plugin applied, as an app build has it before it applies the plugins.
 */
fun androidProject(): Project {
    val dir = Files.createTempDirectory("app").toFile()
    File(dir, "local.properties").writeText("sdk.dir=" + System.getProperty("android.sdk"))
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.gradle.startParameter.isOffline = true
    project.pluginManager.apply("com.android.application")
    project.extensions.getByType(AppExtension::class.java).apply {
        namespace = "com.example.app"
        compileSdkVersion(33)
        defaultConfig.versionCode = 42
        defaultConfig.versionName = "1.2"
    }
    return project
}

/** Runs the project's afterEvaluate actions, where AGP creates the variants. */
fun Project.evaluate() {
    (this as ProjectInternal).evaluate()
}
