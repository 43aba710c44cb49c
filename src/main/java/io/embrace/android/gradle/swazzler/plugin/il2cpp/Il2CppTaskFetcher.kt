/*
 * Finds the Gradle task registered for one build variant under the NDK upload task name, and logs
 * whether it was found. The class keeps only the project and a logger, so each call is
 * independent.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class Il2CppTaskFetcher(val project: Project) {
    private val logger: Logger<Il2CppTaskFetcher> = Logger.newLogger(Il2CppTaskFetcher::class.java)

    /**
     * Will attempt to fetch the IL2CPP native upload task associated with a given variant.
     * Returns null if no such task is registered.
     */
    fun fetchTask(variant: AndroidCompactedVariantData): TaskProvider<Task>? {
        logger.debug("Will search for native obfuscation task for variant=${StringUtils.capitalize(variant.name)}")

        // The name is the task name constant followed by the capitalized variant name, so variant
        // "release" looks up NAME + "Release".
        val ndkUploadTask = project.tryGetTaskProvider("${NdkUploadTask.NAME}${variant.name.capitalize()}")

        // A missing task is not an error: it is logged at info level and callers receive null.
        if (ndkUploadTask == null) {
            project.logger.info("No IL2CPP native task was found")
            return null
        }

        project.logger.info("$ndkUploadTask was found")
        return ndkUploadTask
    }
}
