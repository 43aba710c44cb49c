/*
 * Registers the sourcemap path for one variant. It looks up the React Native bundle task,
 * registers the generator task that reads that task's outputs, then registers a compressed upload
 * fed by the generator's output file. Only the upload is hung on the bundle task as a finalizer.
 * When no bundle task exists, nothing is registered. Data thus flows from bundle outputs, to
 * `sourcemap.json`, to compression and upload.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerCompressedFileUpload
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.gradle.api.Project

/**
 * In a React Native app, registers after the variant's bundle task the generation of the JS
 * sourcemap file, its compression and its upload.
 */
class EmbraceRnSourcemapGeneratorTaskRegistration(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) {
    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTaskRegistration::class.java)

    @Suppress("DEPRECATION")
    fun execute(variant: ApplicationVariant) {
        // "release" becomes "Release", giving names such as `createBundleReleaseJsAndAssets`.
        val variantName = variant.name.capitalize()
        // The `createBundle` name is tried before the `bundle` name; the first that exists is
        // used.
        val bundleTask = project.tryGetTaskProvider("createBundle${variantName}JsAndAssets")
            ?: project.tryGetTaskProvider("bundle${variantName}JsAndAssets")
        if (bundleTask == null) {
            // The React Native test checks that an app without either task gets no task with
            // "rnSourcemap" in its name.
            logger.info("No React Native bundle task for variant=${variant.name}. Skipping sourcemap upload.")
            return
        }
        // The same variant data is passed to both registrations, so both tasks belong to the same
        // variant.
        val variantData = AndroidCompactedVariantData.from(variant)
        val generatorTask = project.registerTask(
            EmbraceRnSourcemapGeneratorTask.NAME,
            EmbraceRnSourcemapGeneratorTask::class.java,
            variantData
        ) { task ->
            task.bundleOutputs.from(bundleTask)
            // The file lies under intermediates/embrace/<variant>/react, inside the folder that
            // the project clean task deletes.
            task.sourcemapFile.set(
                project.layout.buildDirectory.file("intermediates/embrace/${variant.name}/react/$SOURCEMAP_FILE")
            )
        }
        // The file is given as a provider mapped from the generator's output property, so no path
        // is resolved at configuration time. Apart from this provider, the generator is not linked
        // to the bundle task here.
        val uploadTask = project.registerCompressedFileUpload(
            embraceExtensionInternal,
            variantData,
            "rnSourcemap",
            generatorTask.flatMap { it.sourcemapFile }.map { it.asFile },
            EmbraceEndpoint.SOURCE_MAP,
            SOURCEMAP_FILE
        )
        // Running the bundle task schedules the upload after it.
        bundleTask.configure { it.finalizedBy(uploadTask) }
        logger.info("Successfully registered Gradle task: {name=${uploadTask.name}, variant=${variant.name}}.")
    }

    companion object {
        /**
         * The same name is used for the intermediate file and for the upload.
         */
        const val SOURCEMAP_FILE = "sourcemap.json"
    }
}
