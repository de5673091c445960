/*
 * Checks that applying the plugin adds the OkHttp interceptor to an app's implementation
 * dependencies only when both the Instabug library and OkHttp are declared there. It also checks
 * that the interceptor is added once, even after other configurations are resolved twice. Each
 * call builds a fresh Android app project, so one case's dependencies never carry into the next.
 */
package com.instabug.plugin

import org.junit.Assert.assertEquals
import org.junit.Test

class DependencyManagerTest {

    /**
     * The expected lists place this coordinate last, after the declared dependencies in the order
     * they were added.
     */
    private val interceptor = "com.instabug.library:instabug-apm-okhttp-interceptor:11.0.0"

    /** The app's implementation dependencies after two resolutions of other configurations. */
    private fun implementationAfterResolving(vararg dependencies: String): List<String> {
        val project = androidProject()
        project.pluginManager.apply("com.instabug.plugin")
        dependencies.forEach { project.dependencies.add("implementation", it) }
        // Two separate resolutions give any resolution-time logic two chances to run, so adding
        // the interceptor each time would show up as a fourth entry in the first case.
        project.configurations.create("first").resolve()
        project.configurations.create("second").resolve()
        return project.configurations.getByName("implementation").dependencies
            .map { "${it.group}:${it.name}:${it.version}" }
    }

    @Test
    fun interceptorIsAddedOnceBesideInstabugAndANetworkingLibrary() {
        val instabug = "com.instabug.library:instabug:11.0.0"
        val okhttp = "com.squareup.okhttp3:okhttp:4.12.0"

        assertEquals(listOf(instabug, okhttp, interceptor), implementationAfterResolving(instabug, okhttp))
        assertEquals(listOf(instabug), implementationAfterResolving(instabug))
        assertEquals(listOf(okhttp), implementationAfterResolving(okhttp))
    }
}
