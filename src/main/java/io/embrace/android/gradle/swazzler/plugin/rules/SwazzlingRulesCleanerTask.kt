/*
 * Reads the shared manager from its property and deletes the rules file named for the variant in
 * the variant info, logging whether anything was deleted. The property must be set before the task
 * runs, or `get` throws.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.GradleTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Deletes the variant's swazzling rules file.
 */
abstract class SwazzlingRulesCleanerTask : GradleTask() {
    private val logger = Logger.newLogger(SwazzlingRulesCleanerTask::class.java)

    /**
     * The manager is marked internal, so it is not tracked as a task input.
     */
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> =
        objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() {
        val deleted = smartSwazzlingManagerProperty.get().deleteRules(variantInfo.get().name)
        logger.info("Swazzling rules deleted=$deleted")
    }
}
