/*
 * Reads the shared manager from its property and writes the rules file for the variant in the
 * variant info, logging its path. The property must be set before the task runs, or `get` throws.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.GradleTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Writes the variant's swazzling rules file.
 */
abstract class SwazzlingRulesGeneratorTask : GradleTask() {
    private val logger = Logger.newLogger(SwazzlingRulesGeneratorTask::class.java)

    /**
     * The manager is marked internal, so it is not tracked as a task input.
     */
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> =
        objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() {
        val rulesFile = smartSwazzlingManagerProperty.get().writeRules(variantInfo.get().name)
        logger.info("Swazzling rules written to $rulesFile")
    }
}
