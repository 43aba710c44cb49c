/*
 * Base class for the plugin's Gradle tasks that wires shared services and variant data into a
 * common run and error-reporting path. Gradle injects the ObjectFactory, which the init block uses
 * to create the dependency injection, build reporter, checkpoint and variant properties. Callers
 * must call init with the variant data before the task runs, because run reads that variant with
 * get(). Subclasses put their work in onRun, and run wraps it with debug logging, breadcrumbs and
 * a checkpoint. Any exception is reported to the build reporter and test checkpoints, then
 * rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterAwareTask
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsAwareTask
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * Gradle task abstraction
 */
abstract class GradleTask :
    DefaultTask(),
    BuildReporterAwareTask,
    DependencyInjectionAware,
    TestCheckpointsAwareTask {

    private val logger = Logger.newLogger(GradleTask::class.java)

    /**
     * Gradle objects factory, injected by Gradle.
     */
    @get:Inject
    open val objects: ObjectFactory
        get() = throw UnsupportedOperationException()

    private val dependencyInjectionProviderProperty: Property<DependencyInjectionProvider>
    override val dependencyInjectionProvider: Property<DependencyInjectionProvider>
        get() = dependencyInjectionProviderProperty

    private val buildReporterProperty: Property<BuildReporter>
    override val buildReporter: Property<BuildReporter>
        get() = buildReporterProperty

    private val testCheckpointsProperty: Property<SwazzlerTestCheckPoints>
    override val testCheckpoints: Property<SwazzlerTestCheckPoints>
        get() = testCheckpointsProperty

    private val variantDataProperty: Property<AndroidCompactedVariantData>

    /**
     * This runs during construction, so it depends on Gradle's injection overriding the objects
     * getter; the base getter only throws.
     */
    init {
        dependencyInjectionProviderProperty = objects.property(DependencyInjectionProvider::class.java)
        buildReporterProperty = objects.property(BuildReporter::class.java)
        variantDataProperty = objects.property(AndroidCompactedVariantData::class.java)
        testCheckpointsProperty = objects.property(SwazzlerTestCheckPoints::class.java)
    }

    /**
     * Initializes task and provides an opportunity to configure if needed.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(TaskException::class)
    fun <T : GradleTask> init(variantData: AndroidCompactedVariantData, configurationAction: Action<T>?) {
        // The variant is set before the action runs, so the configuration code can already read
        // variantInfo.
        variantDataProperty.set(variantData)

        logger.debug("Task=$name for variant=${variantData.name} is starting to get configured.")
        try {
            configurationAction?.execute(this as T)
        } catch (ex: Exception) {
            testCheckpoints.get().exception(ex)
            onException(ex)
            // The original exception is kept as the cause after it has been recorded and reported.
            throw TaskException("An exception was thrown while initializing task: $name", ex)
        }
    }

    /**
     * Property is used to store information related to task variant
     */
    @get:Internal
    val variantInfo: Property<AndroidCompactedVariantData>
        get() = variantDataProperty

    /**
     * The task's work, called from [run].
     */
    abstract fun onRun()

    protected fun onException(ex: Exception) {
        // orNull lets reporting still work when no variant was set, passing a null name instead of
        // throwing.
        buildReporter.get().onException(variantInfo.orNull?.name, ex)
    }

    @TaskAction
    fun run() {
        try {
            val startMessage = "Task=$name for variant=${variantDataProperty.get().name} is starting execution."
            logger.debug(startMessage)
            buildReporter.get().onBreadcrumb(startMessage)
            onRun()
            // This line is reached only when onRun returns normally, so a failing task records an
            // exception instead of an executed checkpoint.
            testCheckpoints.get().executed(name)
            buildReporter.get().onBreadcrumb("Task=$name for variant=${variantDataProperty.get().name} finished execution.")
        } catch (ex: Exception) {
            onException(ex)
            testCheckpoints.get().exception(ex)
            // Rethrowing keeps Gradle failing the task after the error has been reported.
            throw ex
        }
    }
}
