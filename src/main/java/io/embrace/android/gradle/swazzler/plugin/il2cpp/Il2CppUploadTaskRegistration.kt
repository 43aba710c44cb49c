/*
 * Registers the mapping-file compression and upload for a variant only if two things exist at
 * configuration time. The first is the variant's NDK upload task found by Il2CppTaskFetcher, and
 * the second is the mapping file under the root project. If either is missing, it logs and
 * returns. The upload is a finalizer of the NDK upload task, so it runs after that task whenever
 * the task runs, even if it fails.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerCompressedFileUpload
import org.gradle.api.Project

/**
 * In a Unity (IL2CPP) export, uploads Unity's line number mapping file after the variant's NDK
 * symbols upload.
 */
class Il2CppUploadTaskRegistration(
    private val project: Project,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) {
    private val logger = Logger.newLogger(Il2CppUploadTaskRegistration::class.java)

    fun register(variant: AndroidCompactedVariantData) {
        val ndkUploadTask = Il2CppTaskFetcher(project).fetchTask(variant)
        if (ndkUploadTask == null) {
            logger.info("No NDK upload task for variant=${variant.name}. Skipping IL2CPP mapping upload.")
            return
        }
        // The path is resolved against the root project and not the app project.
        val mappingFile = project.rootProject.file(MAPPING_FILE)
        if (!mappingFile.isFile) {
            logger.info("No IL2CPP mapping file at $mappingFile. Skipping IL2CPP mapping upload.")
            return
        }
        val uploadTask = project.registerCompressedFileUpload(
            embraceExtensionInternal,
            variant,
            TASK_PREFIX,
            project.provider { mappingFile },
            EmbraceEndpoint.IL2CPP,
            mappingFile.name
        )
        // configure is lazy, so the NDK task is not realised here.
        ndkUploadTask.configure { it.finalizedBy(uploadTask) }
        logger.info("Successfully registered Gradle task: {name=${uploadTask.name}, variant=${variant.name}}.")
    }

    companion object {
        const val TASK_PREFIX = "il2cppMapping"
        const val MAPPING_FILE =
            "unityLibrary/src/main/Il2CppOutputProject/Source/il2cppOutput/Symbols/LineNumberMappings.json"
    }
}
