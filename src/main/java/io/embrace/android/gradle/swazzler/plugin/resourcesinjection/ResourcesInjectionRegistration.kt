package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Configures and registers the Gradle task in charge of generating the build info resources, for each build variant.
 */
class ResourcesInjectionRegistration(private val project: Project) {
    private val logger = Logger.newLogger(ResourcesInjectionRegistration::class.java)
    /**
     * Fails construction with IllegalStateException unless EmbraceExtensionInternal is already
     * registered on the project.
     */
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    /**
     * Registers the resources injection Gradle task associated to the given build variant.
     *
     * @param variant The build variant for which the build info resources must be generated.
     *
     * @return The task provider.
     */
    fun register(variant: AndroidCompactedVariantData): TaskProvider<ResourceInjectionTask> {
        // getByName throws if no variant extension matches variant.name. The task inputs and
        // output directory all come from that variant's extension.
        val resourceInjectionTask = project.registerTask(
            name = ResourceInjectionTask.NAME,
            taskType = ResourceInjectionTask::class.java,
            variant = variant
        ) { task ->
            val variantExtensionInternal: EmbraceExtensionInternal.VariantExtension =
                embraceExtensionInternal.variants.getByName(variant.name)

            // ndkEnabled is project-wide; every other input is taken per variant.
            task.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)
            task.appId.set(variantExtensionInternal.appId)
            task.flavorName.set(variantExtensionInternal.flavorName)
            task.sdkConfig.set(variantExtensionInternal.sdkConfig)
            task.buildTypeName.set(variantExtensionInternal.buildTypeName)
            task.buildId.set(variantExtensionInternal.buildId)
            task.generatedEmbraceResourcesDirectory.set(variantExtensionInternal.embraceGeneratedResourcesForResourceInjectionPath)
        }

        logger.info("Successfully registered Gradle task: {name=${resourceInjectionTask.name}, variant=${variant.name}}.")
        return resourceInjectionTask
    }
}
