/*
 * When run, reads the architecture map and Zstd-compresses each library into
 * compressedFilesDirectory/<architecture>. It then uploads each file to the NDK endpoint as
 * '<architecture>/<library name>' with the build id. Libraries are handled one at a time. A
 * compression failure stops the task with TaskException. An upload failure is only logged, and an
 * upload exception is also reported to the BuildReporter, so the remaining libraries still upload.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor
import java.io.File
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory

/**
 * Compresses the variant's native libraries and uploads each, under its architecture, to the NDK
 * endpoint.
 */
abstract class NdkUploadTask : GradleUploadTask() {
    private val logger = Logger.newLogger(NdkUploadTask::class.java)

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    /**
     * mapProperty takes a raw List class for the value type, so the result is cast to the typed
     * property.
     */
    @get:Input
    val architectureFiles: MapProperty<String, List<File>> =
        objects.mapProperty(String::class.java, List::class.java) as MapProperty<String, List<File>>

    /**
     * As a declared output directory, it is created by Gradle before the task runs.
     */
    @get:OutputDirectory
    val compressedFilesDirectory: DirectoryProperty = objects.directoryProperty()

    override fun onRun() {
        val compressor = ZstdFileCompressor(buildReporter)
        val architectures = architectureFiles.get()
        // An empty map only warns, and the task then ends without uploading anything.
        if (architectures.isEmpty()) {
            logger.warn("No native libraries found for variant=${variantInfo.get().name}.")
        }
        architectures.forEach { (architecture, libraries) ->
            libraries.forEach { library ->
                val outputDir = compressedFilesDirectory.dir(architecture).get().asFile.path
                // compress returns null on failure, and that fails the task.
                val compressed = compressor.compress(library, outputDir)
                    ?: throw TaskException("Error while compressing native library $library")
                // Example: architecture arm64-v8a and libnative.so give the upload name
                // arm64-v8a/libnative.so.
                val params = UploadFileParams(
                    EmbraceEndpoint.NDK,
                    appId.get(),
                    apiToken.get(),
                    compressed,
                    "$architecture/${library.name}",
                    buildId.get()
                )
                // Every upload goes through the build's single shared NetworkService.
                when (val result = dependencyInjectionProvider.get().networkService.uploadFile(params)) {
                    is HttpCallResult.Success -> logger.info("Uploaded native library $architecture/${library.name}")
                    is HttpCallResult.Failure ->
                        logger.warn("Failed to upload native library $architecture/${library.name}. Status=${result.code} Error=${result.errorMessage}")
                    is HttpCallResult.Error -> {
                        logger.warn("Failed to upload native library $architecture/${library.name}. Exception=${result.exception}")
                        // Only Error results reach the BuildReporter. Failure responses are only
                        // logged.
                        buildReporter.get().onException(result.exception)
                    }
                }
            }
        }
    }

    companion object {
        const val NAME = "ndkUploadTask"
    }
}
