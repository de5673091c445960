// Stand-in for the commercial DexGuard Gradle plugin, which is not served: only what the crash
// plugin reads of it. Id "dexguard"; its "dexguard" extension holds configurations named like
// variants, and each configuration registers the tasks dexguardApk<Variant> and dexguardAab<Variant>.
package dexguard

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.model.ObjectFactory
import javax.inject.Inject

class DexGuardPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("dexguard", DexGuardExtension::class.java)
        extension.configurations.all { configuration ->
            val variant = configuration.name.replaceFirstChar { it.uppercase() }
            project.tasks.register("dexguardApk$variant")
            project.tasks.register("dexguardAab$variant")
        }
    }
}

open class DexGuardExtension @Inject constructor(objects: ObjectFactory) {
    val configurations: NamedDomainObjectContainer<DexGuardConfiguration> =
        objects.domainObjectContainer(DexGuardConfiguration::class.java)
}

open class DexGuardConfiguration @Inject constructor(val name: String)
