/*
 * Registers plugin tasks so each one gets the shared build reporter, dependency provider and test
 * checkpoints before its own init. It also adds lookups by task name. Services are found by
 * registration name, so they must be registered before any call. The test checkpoints extension
 * must also exist, or checkNotNull throws.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.tasks.TaskProvider

/**
 * Registers the task named [name] plus the capitalised variant name, hands it the build reporter,
 * the dependency provider and the test checkpoints, then initialises it for the variant.
 */
fun <T : GradleTask> Project.registerTask(
    name: String,
    taskType: Class<T>,
    variant: AndroidCompactedVariantData,
    configurationAction: Action<T>? = null
): TaskProvider<T> {
    val buildReporter = sharedService<BuildReporter>(BuildReporter.NAME)
    val dependencyInjectionProvider = sharedService<DependencyInjectionProvider>(DependencyInjectionProvider.NAME)
    val testCheckpoints = checkNotNull(extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints
    // Registration is lazy, and the block runs only when the task is realised. For example,
    // 'ndkUploadTask' with variant 'release' gives 'ndkUploadTaskRelease'.
    return tasks.register(name + variant.name.capitalize(), taskType) { task ->
        task.usesService(buildReporter)
        task.usesService(dependencyInjectionProvider)
        task.buildReporter.set(buildReporter)
        task.dependencyInjectionProvider.set(dependencyInjectionProvider)
        task.testCheckpoints.set(testCheckpoints)
        // init runs after the injected properties are set.
        task.init(variant, configurationAction)
    }
}

/**
 * The unchecked cast relies on each caller naming the registration of the service type it asks
 * for.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : BuildService<*>> Project.sharedService(name: String): Provider<T> =
    gradle.sharedServices.registrations.getByName(name).service as Provider<T>

/**
 * The task registered under [name], or null when there is none.
 */
fun Project.tryGetTaskProvider(name: String): TaskProvider<Task>? =
    try {
        // named throws UnknownTaskException for an unknown name, and that exception is turned into
        // null here.
        tasks.named(name)
    } catch (e: UnknownTaskException) {
        null
    }

fun TaskProvider<Task>?.isTaskRegistered(): Boolean = this != null
