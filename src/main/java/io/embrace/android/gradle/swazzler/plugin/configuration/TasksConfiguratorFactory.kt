/*
 * Creates the TasksConfigurator for a project by forwarding its five constructor arguments
 * unchanged. buildTaskConfigurator always returns an OldVariantApiTasksConfigurator; no other
 * implementation is chosen here.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.oldvariantapi.OldVariantApiTasksConfigurator
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

internal class TasksConfiguratorFactory(
    private val project: Project,
    private val buildIdProvider: Provider<BuildIdProvider>,
    private val variantConfigurationBuilder: VariantConfigurationBuilder,
    private val config: Config,
    private val variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) {
    private val logger = Logger.newLogger(TasksConfiguratorFactory::class.java)

    /**
     * Each call builds a new configurator over the same project, build id provider and shared list
     * property, and logs the choice at info level every time.
     */
    fun buildTaskConfigurator(): TasksConfigurator {
        logger.info("Using old variant api since it doesn't exist or it's unstable")

        return OldVariantApiTasksConfigurator(
            project = project,
            buildIdProvider = buildIdProvider,
            variantConfigurationBuilder = variantConfigurationBuilder,
            config = config,
            variantConfigurationsListProperty = variantConfigurationsListProperty,
        )
    }
}
