package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import java.io.IOException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

/**
 * Defines a Gradle task in charge of generating the build_info.xml file based on the plugin configuration.
 */
open class ResourceInjectionTask : GradleTask() {
    /**
     * The output directory that stores the generated resources.
     */
    @get:OutputDirectory
    val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    /**
     * The generated ID associated to one and only one build process execution, provided by the Gradle plugin.
     */
    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    /**
     * The application id.
     */
    @get:Input
    val appId: Property<String> = objects.property(String::class.java)

    /**
     * A boolean value to tell the platform if the NDK is enabled.
     */
    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    /**
     * The developer JSON SDK config
     */
    @get:Input
    @Optional
    val sdkConfig: Property<String> = objects.property(String::class.java)

    /**
     * The build type name.
     */
    @get:Input
    val buildTypeName: Property<String> = objects.property(String::class.java)

    /**
     * The flavor name
     */
    @get:Input
    @Optional
    val flavorName: Property<String> = objects.property(String::class.java)

    companion object {
        // Base name that registration passes to registerTask together with the variant.
        const val NAME = "injectEmbraceResources"
    }

    /**
     * Only IOException is wrapped here; any other exception propagates unchanged.
     */
    override fun onRun() {
        try {
            val outputDirectory = generatedEmbraceResourcesDirectory.asFile.get()
            ResourceInjector().writeBuildInfoFile(
                buildInfoFileDirectory = outputDirectory,
                configuration = object : ResourceInjector.Configuration {
                    // These getters read the task properties only when the injector accesses them,
                    // so an unset required property fails at that point with Gradle's
                    // missing-value error.
                    override val buildId: String
                        get() = this@ResourceInjectionTask.buildId.get()
                    override val appId: String
                        get() = this@ResourceInjectionTask.appId.get()
                    override val ndkEnabled: Boolean
                        get() = this@ResourceInjectionTask.ndkEnabled.get()
                    // The optional inputs use orNull, so an absent sdkConfig or flavorName reaches
                    // the injector as null instead of throwing.
                    override val sdkConfig: String?
                        get() = this@ResourceInjectionTask.sdkConfig.orNull
                    override val buildTypeName: String
                        get() = this@ResourceInjectionTask.buildTypeName.get()
                    override val flavorName: String?
                        get() = this@ResourceInjectionTask.flavorName.orNull
                }
            )
        } catch (ioException: IOException) {
            // Passes the IOException to onException first, then fails the task with a
            // TaskException that keeps it as the cause.
            onException(ioException)
            throw TaskException(
                "The build info file generation failed.",
                ioException
            )
        }
    }
}
