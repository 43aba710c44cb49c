/*
 * Entry point of the plugin. apply only waits for the Android application plugin and does nothing
 * in other projects. Order matters in configure. The extensions and shared build services come
 * first, because registerTask looks them up by type and by name. Next the main embrace-config.json
 * is read eagerly for the API token. Only then are the task configurator and the per-variant
 * swazzling rules wired.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfiguratorFactory
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlingRulesRegistration
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The plugin's start: once the Android application plugin is applied, it creates the extensions
 * and services of the plugin and configures its tasks for every application variant.
 */
class SwazzlerPlugin : Plugin<Project> {
    private val logger = Logger.newLogger(SwazzlerPlugin::class.java)

    override fun apply(project: Project) {
        // withPlugin runs the action at once if the plugin is already applied, later when it is
        // applied, and never otherwise.
        project.pluginManager.withPlugin("com.android.application") { configure(project) }
    }

    /**
     * Suppressed because AppExtension and applicationVariants belong to the older Android variant
     * API.
     */
    @Suppress("DEPRECATION")
    private fun configure(project: Project) {
        logger.info("Applying the Embrace plugin to project=${project.path}")
        project.extensions.create(SwazzlerExtension.NAME, SwazzlerExtension::class.java)
        project.extensions.create(EmbraceExtensionInternal.NAME, EmbraceExtensionInternal::class.java)
        // The checkpoints object is set once here, so every task from registerTask receives the
        // same instance.
        project.extensions.create(TestCheckpointsExtension.NAME, TestCheckpointsExtension::class.java)
            .testCheckpoints.set(SwazzlerTestCheckPoints())

        val services = project.gradle.sharedServices
        // registerIfAbsent returns the existing registration if another project registered it
        // first, so one instance serves the whole build. The build id provider is kept to hand to
        // the task configurator.
        val buildIdProvider = services.registerIfAbsent(BuildIdProvider.NAME, BuildIdProvider::class.java) {}
        services.registerIfAbsent(BuildReporter.NAME, BuildReporter::class.java) {}
        services.registerIfAbsent(DependencyInjectionProvider.NAME, DependencyInjectionProvider::class.java) {
            // The base URL stays a lazy system-property provider and is only read when the service
            // is created.
            it.parameters.baseUrl.set(project.providers.systemProperty(NetworkService.BASE_URL_PROPERTY))
        }

        // The file is read at configuration time. A missing main file throws SwazzlerException
        // before any task is configured.
        val mainConfig = VariantConfigurationBuilder.readConfigFile(File(project.projectDir, VariantConfigurationBuilder.MAIN_CONFIG_FILE))
        // A missing or JSON-null api_token leaves apiToken null.
        val config = Config(SWAZZLER_METHOD_SUFFIX, mainConfig.get("api_token")?.takeIf { !it.isJsonNull }?.asString)

        // The configurator is given a new, empty list property of variant configurations.
        TasksConfiguratorFactory(
            project = project,
            buildIdProvider = buildIdProvider,
            variantConfigurationBuilder = VariantConfigurationBuilder(project.projectDir, project.providers),
            config = config,
            variantConfigurationsListProperty = project.objects.listProperty(VariantConfiguration::class.java)
        ).buildTaskConfigurator().configureTasks()

        // all runs the rule registration for each existing variant and for every variant added
        // later.
        project.extensions.getByType(AppExtension::class.java).applicationVariants.all(
            SwazzlingRulesRegistration(project, SmartSwazzlingManager(project.layout.buildDirectory, config))
        )
    }

    companion object {
        /**
         * The dollar signs are escaped, so the string holds a literal '$$' and not a template.
         */
        const val SWAZZLER_METHOD_SUFFIX = "\$\$EmbraceSwazzle"
    }
}
