/*
 * Provides Project helpers that look up the Android extensions, create the plugin's old and new
 * extensions when they are absent, and resolve tasks by name without throwing.
 */
package com.instabug.plugin.utilities

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.instabug.plugin.extensions.InstabugExtension
import com.instabug.plugin.newextensions.NewInstabugExtension
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Returns null without the Android application plugin. Otherwise getByType throws if the extension
 * is missing, whereas androidExtension below uses findByType and returns null instead.
 */
val Project.applicationExtension: ApplicationExtension?
    get() {
        if (!pluginManager.hasPlugin("com.android.application")){
            return null
        }
        return extensions.getByType(ApplicationExtension::class.java)
    }

val Project.androidExtension: ApplicationAndroidComponentsExtension?
    get() {
        if (!pluginManager.hasPlugin("com.android.application")){
            return null
        }
        return extensions.findByType(ApplicationAndroidComponentsExtension::class.java)
    }

val Project.instabugExtension: InstabugExtension?
    get() {
        return extensions.findByType(InstabugExtension::class.java)
    }

/**
 * Looks up the extension first, because Gradle's extensions.create throws when the name is already
 * registered. Repeated calls therefore return the same instance.
 */
fun Project.createInstabugExtensionIfNotCreated(): InstabugExtension {
    var instabugExtension: InstabugExtension? = this.instabugExtension
    if(instabugExtension == null) {
        instabugExtension = extensions.create(InstabugExtension.EXTENSION_NAME,
            InstabugExtension::class.java)
    }
    return instabugExtension
}

/**
 * Properties used for the new [NewInstabugExtension] extension.
 * Name is under a different variable so it doesn't conflict with the
 * previous extension.
 */
val Project.newInstabugExtension: NewInstabugExtension?
    get() {
        return extensions.findByType(NewInstabugExtension::class.java)
    }

/**
 * Registers under the same name "instabug" that NewInstabugExtension declares, reusing an existing
 * instance when one is found.
 */
fun Project.createNewInstabugExtensionIfNotCreated(): NewInstabugExtension {
    var newInstabugExtension: NewInstabugExtension? = this.newInstabugExtension
    if(newInstabugExtension == null) {
        newInstabugExtension = extensions.create(NewInstabugExtension.EXTENSION_NAME,
            NewInstabugExtension::class.java)
    }
    return newInstabugExtension
}

/**
 * Names with no matching task are dropped, and the remaining providers keep the input order.
 */
fun Project.findTasks(names: List<String>): List<TaskProvider<Task>> {
    return names.mapNotNull { findTaskOrNull(it) }
}

/**
 * tasks.named throws when no task has the name. runCatching turns that, or any other failure, into
 * null.
 */
fun Project.findTaskOrNull(name: String): TaskProvider<Task>? = runCatching {
    tasks.named(name)
}.getOrNull()

/**
 * Returns the first name in list order that resolves. For ["a", "b"] with only "b" present, the
 * result is b's provider.
 */
fun Project.findTaskOrNull(names: List<String>): TaskProvider<Task>? {
    return names.mapNotNull { findTaskOrNull(it) }.firstOrNull()
}
