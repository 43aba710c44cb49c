/*
 * Chains two variant tasks. The first compresses the file, with its output defaulting to
 * build/intermediates/embrace/<variant>/<taskPrefix>/<filename>. The second uploads the file it
 * reads from that output. The upload takes the project API token and the variant's app id and
 * build id from the internal extension.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.io.File
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Registers `<taskPrefix>CompressionTask<Variant>`, which compresses [file], and
 * `<taskPrefix>UploadTask<Variant>`, which uploads it to [endpoint] under [filename] with the
 * variant's values in [embraceExtensionInternal].
 */
internal fun Project.registerCompressedFileUpload(
    embraceExtensionInternal: EmbraceExtensionInternal,
    variant: AndroidCompactedVariantData,
    taskPrefix: String,
    file: Provider<File>,
    endpoint: EmbraceEndpoint,
    filename: String
): TaskProvider<CompressedFileUploadTask> {
    val compressTask = registerTask("${taskPrefix}CompressionTask", FileCompressionTask::class.java, variant) { task ->
        GradleCompatibilityHelper.fileProvider(task.originalFile, layout, file)
        // convention only sets a default, so a caller can still point compressedFile elsewhere.
        task.compressedFile.convention(
            layout.buildDirectory.file("intermediates/embrace/${variant.name}/$taskPrefix/$filename")
        )
    }
    return registerTask("${taskPrefix}UploadTask", CompressedFileUploadTask::class.java, variant) { task ->
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        task.apiToken.set(embraceExtensionInternal.apiToken)
        task.appId.set(variantExtension.appId)
        task.buildId.set(variantExtension.buildId)
        task.endpoint.set(endpoint)
        task.filename.set(filename)
        // The upload file comes from the compression task's compressedFile, so both tasks use the
        // same path.
        GradleCompatibilityHelper.fileProvider(task.uploadFile, layout, compressTask.map { it.compressedFile.asFile.get() })
    }
}
