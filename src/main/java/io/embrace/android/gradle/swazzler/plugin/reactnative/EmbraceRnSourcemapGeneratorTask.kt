/*
 * Finds the JS bundle among the React Native bundle task's output files, picks the matching source
 * map, and writes both texts as the two fields of one JSON object. Each run overwrites the output
 * file.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile

/**
 * Writes the JS bundle and its source map, from the React Native bundle task's outputs, as text in
 * one JSON file.
 */
abstract class EmbraceRnSourcemapGeneratorTask : GradleTask() {

    @get:InputFiles
    val bundleOutputs: ConfigurableFileCollection = objects.fileCollection()

    @get:OutputFile
    val sourcemapFile: RegularFileProperty = objects.fileProperty()

    override fun onRun() {
        // Output directories are expanded into their files, so a task that declares only `rn`
        // still yields `rn/index.android.bundle`.
        val files = bundleOutputs.asFileTree.files
        val bundle = files.firstOrNull { it.name.endsWith(".bundle") }
            ?: throw TaskException("No JS bundle in the outputs of the React Native bundle task.")
        // A map named after the bundle wins, e.g. `index.android.bundle.map` for
        // `index.android.bundle`; otherwise the first `.map` file found is used.
        val sourcemap = files.firstOrNull { it.name == "${bundle.name}.map" }
            ?: files.firstOrNull { it.name.endsWith(".map") }
            ?: throw TaskException("No source map in the outputs of the React Native bundle task.")
        sourcemapFile.get().asFile.apply {
            // The output folder under the build directory may not exist yet.
            parentFile.mkdirs()
            writeText(Gson().toJson(mapOf("bundle" to bundle.readText(), "sourcemap" to sourcemap.readText())))
        }
    }

    companion object {
        const val NAME = "embraceRnSourcemapGeneratorTask"
    }
}
