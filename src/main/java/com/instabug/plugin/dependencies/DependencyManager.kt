/*
 * Adds an interceptor dependency to a project when it declares an artifact named instabug together
 * with a retrofit, android-networking or okhttp3 one. The constructor captures the dependency sets
 * of whichever of the api, compile and implementation configurations exist. Gradle calls
 * beforeResolve before a configuration resolves, and it hands each set in turn to one shared
 * DependencyResolver. That resolver scans the set and builds the interceptor coordinate from the
 * instabug entry's group and version. It adds the coordinate to that same set, then ignores every
 * later call.
 */
package com.instabug.plugin.dependencies

import com.instabug.plugin.logging.InstabugPluginLogger
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.DependencyResolutionListener
import org.gradle.api.artifacts.DependencySet
import org.gradle.api.artifacts.ResolvableDependencies

/**
 * A class implementing the DependencyResolutionListener interface which adds the instabug okhttp interceptor
 * dependency to the outgoing dependency set of a project if instabug and retrofit, android-networking or okhttp3
 * dependencies are being added.
 */

class DependencyManager(private val project:Project) : DependencyResolutionListener {

    private val dependencyResolver= DependencyResolver()
    private var apiDependencies: DependencySet? = null
    private var compileDependencies: DependencySet? = null
    private var implementationDependencies: DependencySet? = null

    init {
        InstabugPluginLogger.instance?.log("Start dependencies processing")
        val configContainer = project.configurations
        // findByName returns null for a missing configuration, so it guards getByName, which would
        // throw; a project without an api configuration keeps this set null.
        apiDependencies = if (configContainer.findByName("api") != null)
            configContainer.getByName("api").dependencies
        else
            null
        compileDependencies =
            if (configContainer.findByName("compile") != null)
                configContainer.getByName("compile").dependencies
            else
                null
        implementationDependencies =
            if (configContainer.findByName("implementation") != null)
                configContainer.getByName("implementation").dependencies
            else
                null
    }

    override fun beforeResolve(resolvableDependencies: ResolvableDependencies) {
        // Sets are tried in the order api, implementation, compile; the first one that qualifies
        // receives the interceptor, and the shared flag then skips the rest.
        dependencyResolver.onBeforeResolve(project, this.apiDependencies)
        dependencyResolver.onBeforeResolve(project, this.implementationDependencies)
        dependencyResolver.onBeforeResolve(project, this.compileDependencies)

    }

    override fun afterResolve(dependencies: ResolvableDependencies) {

    }

    private class DependencyResolver{
        /**
         * Set only after an addition, so sets that found nothing are scanned again on later calls.
         */
        private var hasBeenResolved = false
        private val okHttpInterceptorDependency = "%s:instabug-apm-okhttp-interceptor:%s"
        var instabugVersion: String? = null

        fun onBeforeResolve(project: Project, dependencySet: DependencySet?) {
            InstabugPluginLogger.instance?.log("has been resolved = $hasBeenResolved")
            if(hasBeenResolved){
                return
            }

            var version: String? = null
            var groupName: String? = null
            // If several entries are named instabug, the last one seen supplies the version and
            // group.
            dependencySet?.stream()?.forEach { dep->
                if(dep.name.equals("instabug")){
                    InstabugPluginLogger.instance?.log("found instabug with version = "+ dep.version)
                    version = dep.version
                    groupName =
                        dep.group
                }
            }

            // The network-library check looks only at this same set, so instabug in api and
            // retrofit in implementation do not qualify together.
            val matched = dependencySet?.stream()?.anyMatch { dep->
                return@anyMatch isRetrofitOrOkHttp(dep)
            } ?: false


            if(matched){
                InstabugPluginLogger.instance?.log("found a dependency that may be named retrofit or okhttp3")
                if(version != null) {
                    // For group g and version 1.2 the notation becomes
                    // g:instabug-apm-okhttp-interceptor:1.2.
                    val dependency: Dependency = project.dependencies.create(String.format(okHttpInterceptorDependency,groupName,version))
                    dependencySet?.add(dependency)
                    hasBeenResolved = true
                    InstabugPluginLogger.instance?.log("Added dependency: " + String.format(okHttpInterceptorDependency,groupName,version))
                }
            }
        }

        private fun isRetrofitOrOkHttp(dep: Dependency): Boolean{
            // okhttp3 is matched against the group, the other two against the artifact name, all
            // ignoring case.
            return dep.name.contains("retrofit",true) ||
                    dep.name.contains("android-networking",true) ||
                    dep.group?.contains("okhttp3",true) == true
        }

    }

}
