package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.checkNotNull
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

internal class DeobfuscationArtifactUploadTaskRegistration(
    private val project: Project,
    private val logger: Logger<DeobfuscationArtifactUploadTaskRegistration> =
        Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java),
    private val nativeObfuscationTask: TaskProvider<Task>,
    private val mappingFile: Provider<File>
) {

    companion object {
        const val UPLOAD_TASK_NAME = "deobfuscationMappingUploadTask"
        const val COMPRESS_TASK_NAME = "deobfuscationMappingCompressionTask"
    }

    /**
     * This lookup happens when the object is constructed, so the Embrace extension must already be
     * on the project before this class is created.
     */
    private val embraceExtensionInternal = project.extensions.findByType(EmbraceExtensionInternal::class.java).checkNotNull()

    fun register(variant: AndroidCompactedVariantData): TaskProvider<CompressedFileUploadTask> {
        logger.info("Starting to register embrace deobfuscation tasks")

        val compressTask = project.registerTask(
            COMPRESS_TASK_NAME,
            FileCompressionTask::class.java,
            variant,
            Action { task ->
                val variantInfo = embraceExtensionInternal.variants.getByName(variant.name)
                // The mapping file stays a Provider, so it is only resolved when the compression
                // task's originalFile is read.
                GradleCompatibilityHelper.fileProvider(task.originalFile, project.layout, mappingFile)
                // This is a convention, so a value set elsewhere wins. For variant "release" the
                // default is build/outputs/embrace/mapping/compressed/release/mapping.txt.
                task.compressedFile.convention(project.layout.buildDirectory.file("outputs/embrace/mapping/compressed/${variantInfo.name}/mapping.txt"))
            }
        )
        logger.info("Successfully registered Gradle task: {name=${compressTask.name}, variant=${variant.name}}.")

        val compressedUploadTask = project.registerTask(
            UPLOAD_TASK_NAME,
            CompressedFileUploadTask::class.java,
            variant,
            Action { task ->
                val variantInfo = embraceExtensionInternal.variants.getByName(variant.name)
                // The API token comes from the extension as a whole. The app id and build id come
                // from this variant's entry.
                task.apiToken.set(embraceExtensionInternal.apiToken)
                task.appId.set(variantInfo.appId)
                task.buildId.set(variantInfo.buildId)

                // The name sent to the upload task is always mapping.txt, whatever the variant or
                // local file path.
                task.filename.set("mapping.txt")
                // The upload input is mapped from the compression task's compressedFile, so both
                // tasks use the same file path.
                GradleCompatibilityHelper.fileProvider(
                    task.uploadFile,
                    project.layout,
                    compressTask.map { it.compressedFile.asFile.get() }
                )
            }
        )

        nativeObfuscationTask.configure(
            Action {
                logger.debug("Starting to configure task=${it.name}")
                it.finalizedBy(compressedUploadTask)
                logger.debug("Task=${it.name} now is finalizedBy ${compressedUploadTask.name}")
            }
        )
        logger.info("Successfully registered Gradle task: {name=${compressedUploadTask.name}, variant=${variant.name}}.")

        logger.debug("Successfully registered embrace deobfuscation tasks")
        // Only the upload task is returned. The compression task can be reached only through the
        // upload task's input.
        return compressedUploadTask
    }
}
