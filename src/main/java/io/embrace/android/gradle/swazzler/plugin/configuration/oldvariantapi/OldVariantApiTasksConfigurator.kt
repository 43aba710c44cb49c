/*
 * Configures Embrace build tasks through the Android Gradle plugin's legacy applicationVariants
 * API. configureTasks visits each application variant, keeps it in a map keyed by variant name,
 * and passes a compacted copy to onVariant from TasksConfigurator. The override hooks below
 * receive only that compacted copy, so they look the original ApplicationVariant back up by name
 * and throw a SwazzlerException if it was never recorded. The React Native sourcemap and NDK
 * upload registrations are built once, at construction, from project extensions.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration.oldvariantapi

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NativeArchitectureFilesManager
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.ndk.ObjFolderCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension

import java.io.File

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

internal class OldVariantApiTasksConfigurator(
    private val project: Project,
    buildIdProvider: Provider<BuildIdProvider>,
    variantConfigurationBuilder: VariantConfigurationBuilder,
    config: Config,
    variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) : TasksConfigurator(
    project,
    buildIdProvider,
    variantConfigurationBuilder,
    config,
    variantConfigurationsListProperty
) {
    private val logger: Logger<OldVariantApiTasksConfigurator> =
        Logger.newLogger(OldVariantApiTasksConfigurator::class.java)

    /**
     * Because the old variant API requires a variant object in order to execute tasks, we store a map of older variant API
     * with the variant name as a key, in order to be able to access its corresponding ApplicationVariant later, to configure
     * tasks in a new way (e.g. configuring EmbraceRnSourcemapGeneratorTask).
     */
    private val variantsForOldApi = mutableMapOf<String, ApplicationVariant>()

    private val rnSourcemapGeneratorTaskRegistration: EmbraceRnSourcemapGeneratorTaskRegistration
    private val ndkUploadTaskRegistration: NdkUploadTaskRegistration

    /**
     * Requires the SwazzlerExtension, EmbraceExtensionInternal and TestCheckpointsExtension to be
     * registered before this object is created; checkNotNull throws IllegalStateException for any
     * that is missing. The test checkpoints value is read eagerly here rather than left as a
     * provider.
     */
    init {
        val swazzlerExtension = checkNotNull(project.extensions.findByType(SwazzlerExtension::class.java))
        val embraceExtensionInternal = checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
        val testCheckpoints = checkNotNull(
            project.extensions.findByType(TestCheckpointsExtension::class.java)
        ).testCheckpoints.get()
        rnSourcemapGeneratorTaskRegistration = EmbraceRnSourcemapGeneratorTaskRegistration(
            project,
            swazzlerExtension,
            embraceExtensionInternal
        )
        ndkUploadTaskRegistration = NdkUploadTaskRegistration(
            project,
            testCheckpoints,
            NativeArchitectureFilesManager(
                project,
                swazzlerExtension,
                ObjFolderCompatibilityHelper(
                    Logger.newLogger(ObjFolderCompatibilityHelper::class.java),
                    project.providers
                )
            )
        )
    }

    override fun configureTasks() {
        // Assumes an application module: if the android extension is absent or is not an
        // AppExtension, the cast throws.
        val extension = project.properties["android"] as AppExtension
        @Suppress("DEPRECATION") // For the old variant API
        extension.applicationVariants.configureEach { applicationVariant: ApplicationVariant ->
            logger.info("Configuring variant=${applicationVariant.name}")
            // Recorded before onVariant runs, so that any hook reached for this variant can
            // already resolve it through getOldVariantFor. A later variant with the same name
            // replaces the earlier entry.
            variantsForOldApi[applicationVariant.name] = applicationVariant
            onVariant(AndroidCompactedVariantData.from(applicationVariant))
        }
    }

    override fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>
    ) {
        // Registers the injection task's output directory as a generated res folder of the
        // matching legacy variant. Wrapping the task-derived provider in project.files keeps the
        // lookup lazy.
        getOldVariantFor(variant).registerGeneratedResFolders(
            project.files(
                resourceInjectionTask.flatMap { it.generatedEmbraceResourcesDirectory }
            )
        )
    }

    override fun fetchDeobfuscationMappingFile(
        variant: AndroidCompactedVariantData,
        nativeObfuscationTask: TaskProvider<Task>
    ): Provider<File> {
        return nativeObfuscationTask.flatMap { task ->
            task.outputs.files
                .asFileTree.filter { file ->
                    file.name == "mapping.txt"
                }
                .elements.map {
                    it.first().asFile
                }
        }
    }

    override fun configureRNSourcemapGeneratorTask(variant: AndroidCompactedVariantData) {
        // The sourcemap registration works on the legacy ApplicationVariant, not on the compacted
        // data.
        rnSourcemapGeneratorTaskRegistration.execute(getOldVariantFor(variant))
    }

    override fun configureNdkUploadTask(
        variant: AndroidCompactedVariantData
    ) {
        // Like the sourcemap hook, the NDK upload registration needs the stored legacy variant.
        ndkUploadTaskRegistration.execute(getOldVariantFor(variant))
    }

    /**
     * Lookup is by variant name only. A name that configureTasks never recorded fails here with
     * the variant name in the message.
     */
    private fun getOldVariantFor(variant: AndroidCompactedVariantData): ApplicationVariant {
        return variantsForOldApi[variant.name] ?: throw SwazzlerException("Old variant is null when trying to configure a task, for variant=${variant.name}")
    }
}
