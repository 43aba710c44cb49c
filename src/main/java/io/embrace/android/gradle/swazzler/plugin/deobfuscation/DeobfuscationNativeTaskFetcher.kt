package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

internal class DeobfuscationNativeTaskFetcher(val project: Project) {

    private val logger: Logger<DeobfuscationNativeTaskFetcher> = Logger.newLogger(DeobfuscationNativeTaskFetcher::class.java)

    fun fetchNativeTask(variant: AndroidCompactedVariantData): TaskProvider<Task>? {
        // capitalize turns "release" into "Release", giving candidates such as
        // "minifyReleaseWithR8" and "dexguardApkRelease".
        val variantName = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for variant=$variantName")
        // The run block yields the first registered name or null, and a null leads to an early
        // return of null.
        val nativeTaskName = project.run {
            // Order matters because find stops at the first registered name. DexGuard APK is
            // checked before AAB, and both come before the ProGuard and then R8 names.
            val targetNativeTasks = listOf(
                "dexguardApk$variantName",
                "dexguardAab$variantName",
                "transformClassesAndResourcesWithProguardFor$variantName",
                "minify${variantName}WithProguard",
                "transformClassesAndResourcesWithR8For$variantName",
                "minify${variantName}WithR8"
            )
            // logger here is the project's Gradle logger
            targetNativeTasks.find { tryGetTaskProvider(name = it).isTaskRegistered() }.also {
                if (it == null) {
                    logger.info("No native obfuscation task was found")
                } else {
                    logger.info("$it was found")
                }
            }
        } ?: return null

        // The provider is looked up again by the chosen name, not carried over from the search.
        return project.tryGetTaskProvider(name = nativeTaskName)
    }
}
