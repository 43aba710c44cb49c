/*
 * Uploads one compressed file to an Embrace endpoint when the task runs, then logs and reports the
 * outcome. The inherited run path calls onRun, which reads the input properties, packs them into
 * UploadFileParams and passes them to the network service taken from the dependency injection
 * provider. A failed upload is logged as a warning and the result itself is never thrown, so a bad
 * upload does not stop the task here; only an exception-type result is also passed to the build
 * reporter.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile

/**
 * Uploads a compressed file for a variant to the configured Embrace endpoint.
 */
internal open class CompressedFileUploadTask : GradleUploadTask() {

    private val logger = Logger.newLogger(CompressedFileUploadTask::class.java)

    @InputFile
    val uploadFile: RegularFileProperty = objects.fileProperty()

    @Input
    val buildId: Property<String> = objects.property(String::class.java)

    @Input
    val filename: Property<String> = objects.property(String::class.java)

    /**
     * When no endpoint is set, the convention makes it fall back to PROGUARD.
     */
    @Input
    val endpoint: Property<EmbraceEndpoint> = objects.property(EmbraceEndpoint::class.java)
        .convention(EmbraceEndpoint.PROGUARD)

    override fun onRun() {
        uploadFile()
    }

    private fun uploadFile() {
        // get() requires uploadFile to be set, so an unset file fails here before any logging or
        // network call.
        val fileToUpload = uploadFile.asFile.get()
        logger.info("Uploading compressed file {${fileToUpload.path}}")

        val params = UploadFileParams(
            endpoint.get(),
            appId.get(),
            apiToken.get(),
            fileToUpload,
            filename.get(),
            buildId.get()
        )

        // Failure carries an HTTP status and message, while Error carries a thrown exception; the
        // when below handles each of the three result kinds.
        val uploadResult = dependencyInjectionProvider.get().networkService.uploadFile(params)
        when (uploadResult) {
            is HttpCallResult.Success -> logger.info(
                "File was successfully uploaded. \n" +
                    "Variant=${variantInfo.get().name} build_id=${buildId.get()} \n"
            )

            is HttpCallResult.Failure -> logger.warn(
                "Failed to upload file. \n" +
                    "Variant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                    "Status=${uploadResult.code} Error=${uploadResult.errorMessage} \n"
            )

            is HttpCallResult.Error -> {
                logger.warn(
                    "Failed to upload file \n" +
                        "Variant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                        "Exception=${uploadResult.exception} \n"
                )
                buildReporter.get().onException(uploadResult.exception)
            }
        }
    }
}
