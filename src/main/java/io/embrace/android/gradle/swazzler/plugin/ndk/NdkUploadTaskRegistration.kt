/*
 * When the extension turns the NDK on, registers an upload task for one variant and hangs it as a
 * finalizer on AGP's merge-native-libs task, so merging the libraries also triggers their upload.
 * The task gets the token, app and build ids from the extension and the variant's extension entry,
 * the per-ABI files from the architecture files manager, and a folder for its compressed copies.
 * The extension is looked up once, at construction, and is then read on each call of execute. A
 * missing merge task stops only this registration: the exception goes to the test checkpoints and
 * the build goes on.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException

/**
 * When the NDK is on, registers `ndkUploadTask<Variant>` to run after AGP merges the variant's
 * native libraries.
 */
class NdkUploadTaskRegistration(
    private val project: Project,
    private val testCheckpoints: SwazzlerTestCheckPoints,
    private val nativeArchitectureFilesManager: NativeArchitectureFilesManager
) {
    private val logger = Logger.newLogger(NdkUploadTaskRegistration::class.java)
    /**
     * Throws IllegalStateException when the object is built, so the extension must be registered
     * before this class is created.
     */
    private val embraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    @Suppress("DEPRECATION")
    fun execute(variant: ApplicationVariant) {
        // An unset flag counts as off.
        if (!embraceExtensionInternal.ndkEnabled.getOrElse(false)) {
            logger.info("NDK is disabled. Skipping registration of Gradle task: name=${NdkUploadTask.NAME}, variant=${variant.name}.")
            return
        }
        try {
            // `named` throws UnknownTaskException when no such task exists, which lands in the
            // catch below; variant "release" looks for "mergeReleaseNativeLibs".
            val mergeNativeLibsTask = project.tasks.named("merge${variant.name.capitalize()}NativeLibs")
            val ndkUploadTask = project.registerTask(
                NdkUploadTask.NAME,
                NdkUploadTask::class.java,
                AndroidCompactedVariantData.from(variant)
            ) { task ->
                val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
                task.apiToken.set(embraceExtensionInternal.apiToken)
                task.appId.set(variantExtension.appId)
                task.buildId.set(variantExtension.buildId)
                task.architectureFiles.set(nativeArchitectureFilesManager.getArchitectureFiles(variant.name))
                // This folder lies under intermediates/embrace/<variant>, which the project clean
                // task deletes as a whole.
                task.compressedFilesDirectory.set(project.layout.buildDirectory.dir("intermediates/embrace/${variant.name}/ndk"))
            }
            // Finalizing the merge task means running it also schedules the upload after it, which
            // is how the native upload test reaches the server.
            mergeNativeLibsTask.configure { it.finalizedBy(ndkUploadTask) }
            logger.info("Successfully registered Gradle task: {name=${ndkUploadTask.name}, variant=${variant.name}}.")
        } catch (e: UnknownTaskException) {
            logger.info("Missing dependent Gradle task(s). Skipping registration of Gradle task: name=${NdkUploadTask.NAME}, variant=${variant.name}.")
            testCheckpoints.exception(e)
        }
    }
}
