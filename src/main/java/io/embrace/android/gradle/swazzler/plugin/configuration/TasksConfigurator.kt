package io.embrace.android.gradle.swazzler.plugin.configuration

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationArtifactUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationNativeTaskFetcher
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.il2cpp.Il2CppUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourcesInjectionRegistration
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import java.io.File

internal abstract class TasksConfigurator(
    private val project: Project,
    private val buildIdProvider: Provider<BuildIdProvider>,
    private val variantConfigurationBuilder: VariantConfigurationBuilder,
    private val config: Config,
    private val variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) {
    private val logger = Logger.newLogger(TasksConfigurator::class.java)

    /**
     * The android project property must already hold an AppExtension, which means the Android
     * application plugin has to be applied before this class is built; otherwise construction
     * fails.
     */
    private val androidExtension: AppExtension =
        checkNotNull(project.properties["android"] as AppExtension)

    /**
     * checkNotNull throws IllegalStateException when the extension has not been registered, so
     * SwazzlerExtension must exist before this configurator is instantiated.
     */
    private val swazzlerExtension: SwazzlerExtension = checkNotNull(
        project.extensions.findByType(SwazzlerExtension::class.java)
    )

    /**
     * This is the same extension instance that configureEmbraceExtensionInternalForVariant later
     * configures by type for each variant.
     */
    private val embraceExtensionInternal = checkNotNull(
        project.extensions.findByType(EmbraceExtensionInternal::class.java)
    )

    /**
     * Both registration helpers are created once per configurator and reused for every variant
     * passed to onVariant.
     */
    private val resourcesInjectionRegistration = ResourcesInjectionRegistration(project)
    private val il2cppTaskRegistration = Il2CppUploadTaskRegistration(project, embraceExtensionInternal)

    abstract fun configureTasks()

    /**
     * Called straight after the injection task is registered for the variant, and it receives that
     * task's provider for variant-specific setup.
     */
    protected abstract fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>
    )

    protected abstract fun configureRNSourcemapGeneratorTask(
        variant: AndroidCompactedVariantData
    )

    protected abstract fun configureNdkUploadTask(
        variant: AndroidCompactedVariantData
    )

    abstract fun fetchDeobfuscationMappingFile(
        variant: AndroidCompactedVariantData,
        nativeObfuscationTask: TaskProvider<Task>
    ): Provider<File>

    @Suppress("DefaultLocale")
    protected fun onVariant(variant: AndroidCompactedVariantData) {
        logger.info("Configuring variant=${variant.name}")

        logger.debug("Adding buildId for variant=${variant.name}")
        // get() resolves the shared provider eagerly at configuration time and adds this variant's
        // name, before the same provider is passed to the extension configuration below.
        buildIdProvider.get().addBuildIdFor(variant.name)

        // A single provider instance feeds both the extension configuration and the shared list
        // property, so the two see the same variant configuration.
        val variantConfigurationProvider =
            variantConfigurationBuilder.buildVariantConfiguration(variant)

        configureEmbraceExtensionInternalForVariant(
            variantInfo = variant,
            variantConfigurationProvider = variantConfigurationProvider,
            buildIdProvider = buildIdProvider,
            config = config,
            androidExtension = androidExtension,
            project = project,
            swazzlerExtension = swazzlerExtension
        )

        // The list property is shared across all variants handled by this configurator, so each
        // onVariant call contributes to the same collection.
        GradleCompatibilityHelper.add(variantConfigurationsListProperty, variantConfigurationProvider)

        logger.debug("About to configure resource injection task for variant=${variant.name}")
        registerResourceInjectionTask(variant)

        logger.debug("About to configure deobfuscation task for variant=${variant.name}")
        // The actual registration is deferred to afterEvaluate, so it completes after the React
        // Native, NDK and IL2CPP steps below have already run.
        registerDeobfuscationUploadTask(variant)

        logger.debug("About to configure react native sourcemap generator task for variant=${variant.name}")
        configureRNSourcemapGeneratorTask(variant)

        logger.debug("About to configure Ndk upload task for variant=${variant.name}")
        configureNdkUploadTask(variant)

        logger.debug("About to configure IL2cpp task for variant=${variant.name}")
        registerIl2cppUploadTask(variant)

        logger.info("Successfully configured variant=${variant.name}")
    }

    /**
     * The task is registered first, so that the subclass hook receives a provider that already
     * exists.
     */
    private fun registerResourceInjectionTask(variant: AndroidCompactedVariantData) {
        val resourceInjectionTask = resourcesInjectionRegistration.register(variant)
        configureResourceInjectionTask(variant, resourceInjectionTask)
    }

    @Suppress("UnstableApiUsage")
    private fun configureEmbraceExtensionInternalForVariant(
        variantInfo: AndroidCompactedVariantData,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Config,
        androidExtension: AppExtension,
        project: Project,
        swazzlerExtension: SwazzlerExtension
    ) {
        // Each configure call runs its action on the EmbraceExtensionInternal instance immediately
        // and in this order, so a later action can build on values set by an earlier one.
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantConfigurationToEmbraceExtensionInternal(
                variantInfo.name,
                variantConfigurationProvider,
                project.objects,
                project.providers
            )
        )
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantDataToEmbraceExtensionInternal(
                variantInfo.name,
                variantInfo,
                project.layout.buildDirectory,
                project.objects
            )
        )
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            BuildIdToEmbraceExtensionInternal(
                variantInfo.name,
                buildIdProvider,
                project.objects,
                project.providers
            )
        )
        // Unlike the other four actions, this one receives only the project-wide config and no
        // variant name.
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            ConfigToEmbraceExtensionInternal(config)
        )
        // The last action combines the variant info, the android and Swazzler extensions, and the
        // variant configuration provider.
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantSmartConfigurationToEmbraceExtensionInternal(
                variantInfo = variantInfo,
                androidExtension = androidExtension,
                project = project,
                swazzlerExtension = swazzlerExtension,
                variantConfiguration = variantConfigurationProvider
            )
        )
    }

    private fun registerIl2cppUploadTask(variant: AndroidCompactedVariantData) {
        il2cppTaskRegistration.register(variant = variant)
    }

    @Suppress("DefaultLocale")
    private fun registerDeobfuscationUploadTask(variant: AndroidCompactedVariantData) {
        // native tasks are only known once the project has been evaluated
        project.afterEvaluate {
            // When fetchNativeTask returns null, no upload task is registered for this variant and
            // only a debug message is logged.
            DeobfuscationNativeTaskFetcher(project)
                .fetchNativeTask(variant = variant)?.let { nativeObfuscationTask ->
                    logger.debug("Native obfuscation task found. Task=${nativeObfuscationTask.name}")
                    DeobfuscationArtifactUploadTaskRegistration(
                        project = project,
                        nativeObfuscationTask = nativeObfuscationTask,
                        mappingFile = fetchDeobfuscationMappingFile(variant, nativeObfuscationTask)
                    ).register(
                        variant = variant
                    )
                    logger.info("Successfully registered embrace deobfuscation task.")
                } ?: run {
                logger.debug(
                    "Missing dependent obfuscation task(s). Skipping registration of" +
                            " embrace deobfuscation taskGradle task for variant=${variant.name}."
                )
            }
        }
    }
}
