/*
 * Holds one APM settings object and one crash-reporting settings object. Each DSL block receives
 * that same instance, so later blocks build on earlier ones.
 */
package com.instabug.plugin.newextensions

import org.gradle.api.Action

open class NewInstabugExtension {

    internal val apmConfigurations = APMConfigurations()
    internal val crashReportingConfigurations = CrashReportingConfigurations()

    fun apm(actions: Action<in APMConfigurations>) {
        actions.execute(apmConfigurations)
    }

    fun crashReporting(actions: Action<in CrashReportingConfigurations>) {
        actions.execute(crashReportingConfigurations)
    }

    companion object {
        const val EXTENSION_NAME = "instabug"
    }

}
