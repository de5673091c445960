/*
 * Checks what applying the plugin does with and without the Android app plugin. With it, both the
 * capitalised and lower-case extensions exist, exactly one transform is registered, and evaluation
 * creates that transform's release task. Without it, applying fails with a fixed message.
 */
package com.instabug.plugin

import com.android.build.gradle.AppExtension
import com.instabug.plugin.extensions.InstabugExtension
import com.instabug.plugin.newextensions.NewInstabugExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InstabugPluginTest {

    @Test
    fun appliedAfterTheAppPluginCreatesBothExtensionsAndRegistersTheTransform() {
        val project = androidProject()
        project.pluginManager.apply("com.instabug.plugin")

        assertTrue(project.extensions.getByName("Instabug") is InstabugExtension)
        assertTrue(project.extensions.getByName("instabug") is NewInstabugExtension)
        val android = project.extensions.getByType(AppExtension::class.java)
        assertEquals(listOf("Instabug"), android.transforms.map { it.name })

        // Variants, and with them the transform tasks, only exist after evaluation, so the task
        // lookup must come after this call.
        project.evaluate()
        assertNotNull(project.tasks.findByName("transformClassesWithInstabugForRelease"))
    }

    @Test
    fun appliedWithoutTheAppPluginFails() {
        val project = ProjectBuilder.builder().build()
        val failure = runCatching { project.pluginManager.apply("com.instabug.plugin") }.exceptionOrNull()
        // Gradle wraps the plugin's own exception, so the message is read from the cause.
        assertEquals("'com.android.application' plugin required.", failure?.cause?.message)
    }
}
