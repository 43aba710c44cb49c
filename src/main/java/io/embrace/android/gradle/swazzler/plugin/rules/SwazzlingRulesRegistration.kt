package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

/**
 * Registers all the Swazzling Gradle tasks for the given build variant.
 *
 * @param project The project for which all tasks are registered.
 * @param smartSwazzlingManager A manager dedicated to manage all the data related to instrumentation policy directives, belonging only to the Smart Swazzling feature.
 */
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
class SwazzlingRulesRegistration(
    private val project: Project,
    private val smartSwazzlingManager: SmartSwazzlingManager
) : Action<ApplicationVariant> {
    private val logger = Logger.newLogger(SwazzlingRulesRegistration::class.java)
    /**
     * Fails if the extension is absent.
     */
    private val testCheckpoints = checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints.get()

    override fun execute(variant: ApplicationVariant) {
        try {
            logger.info("Registering swazzling rules tasks")

            // The null configuration action means this task gets no extra setup.
            val projectCleanerTask: TaskProvider<EmbraceProjectCleanTask> =
                project.registerTask(
                    "cleanEmbraceProjectFor",
                    EmbraceProjectCleanTask::class.java,
                    AndroidCompactedVariantData.from(variant),
                    null
                )
            // The cleaner and generator tasks share the same smartSwazzlingManager instance.
            val rulesCleanerTask: TaskProvider<SwazzlingRulesCleanerTask> =
                project.registerTask(
                    "cleanEmbraceSwazzlingRulesFor",
                    SwazzlingRulesCleanerTask::class.java,
                    AndroidCompactedVariantData.from(variant)
                ) { rulesCleanerTask ->
                    rulesCleanerTask.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                }
            val rulesGeneratorTask: TaskProvider<SwazzlingRulesGeneratorTask> =
                project.registerTask(
                    "generateEmbraceSwazzlingRulesFor",
                    SwazzlingRulesGeneratorTask::class.java,
                    AndroidCompactedVariantData.from(variant)
                ) { rulesGeneratorTask ->
                    rulesGeneratorTask.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                }

            // The task cleaning the whole project MUST be executed before the build starts, not after!
            // That is why it's hooked to run before the preBuild task.
            projectCleanerTask.configure { task ->
                task.finalizedBy(project.tryGetTaskProvider("preBuild"))
                // clean runs before the project cleaner, and preBuild and the rules cleaner run
                // after it, so stale output is removed before the build starts.
                task.dependsOn(project.tryGetTaskProvider("clean"))
                task.finalizedBy(rulesCleanerTask)
                logger.debug("Successfully configured Gradle task: ${projectCleanerTask.name}")
            }
            // The variant's build must wait for the cleaners, or they may delete what it has built.
            listOf("preBuild", "${ResourceInjectionTask.NAME}${variant.name.capitalize()}").forEach { name ->
                project.tryGetTaskProvider(name)?.configure { it.mustRunAfter(projectCleanerTask) }
            }

            // Cleans the Swazzling rules once swazzling is over.
            rulesCleanerTask.configure { task ->
                project.tryGetTaskProvider("transformClassesWithSwazzleFor${variant.name.capitalize()}")?.let { task.finalizedBy(it) }
                logger.debug("Successfully configured Gradle task: ${rulesCleanerTask.name}")
            }

            // Generates a new set of Swazzling rules once the variant is assembled.
            rulesGeneratorTask.configure { task ->
                task.dependsOn(projectCleanerTask)
                // Rules are generated only after both cleaners have run, so the old rules are
                // removed before new ones are written.
                task.dependsOn(rulesCleanerTask)
                // The task name is built from the capitalized variant name, e.g. "debug" gives
                // "assembleDebug".
                task.dependsOn(project.tryGetTaskProvider("assemble${variant.name.capitalize()}"))
                logger.debug("Successfully configured Gradle task: ${rulesGeneratorTask.name}")
            }

            logger.info("Swazzling rules tasks successfully registered")
        } catch (e: UnknownTaskException) {
            // Any missing task ends registration for this variant. The exception is logged and
            // recorded in the test checkpoints instead of being rethrown, and the message names
            // the generator task whichever task was missing.
            logger.info("Missing dependent Gradle task(s). Skipping registration of Gradle task: name=generateEmbraceSwazzlingRulesFor, variant=${variant.name}.")
            testCheckpoints.exception(e)
        }
    }
}
