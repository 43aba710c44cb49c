/*
 * Takes the variant name from the task's variant info and deletes two folders for it,
 * `build/intermediates/embrace/<name>` and `build/outputs/embrace/mapping/compressed/<name>`,
 * logging each one. For "debug", the first is `build/intermediates/embrace/debug`.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.GradleTask

/**
 * Deletes the plugin's build output for the variant.
 */
abstract class EmbraceProjectCleanTask : GradleTask() {
    private val logger = Logger.newLogger(EmbraceProjectCleanTask::class.java)

    override fun onRun() {
        val variantName = variantInfo.get().name
        listOf("intermediates/embrace/$variantName", "outputs/embrace/mapping/compressed/$variantName").forEach {
            project.delete(project.layout.buildDirectory.dir(it))
            logger.info("Deleted build/$it")
        }
    }
}
