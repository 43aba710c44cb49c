/*
 * Builds the swazzle manifest from the config and writes a summary of it to
 * `intermediates/embrace/<variant>/swazzling-rules.json` in the given build directory. Deleting
 * that file goes through the same path, so the generator and cleaner tasks, which share one
 * manager, always agree on where the file is.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.google.gson.GsonBuilder
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.config.Config
import java.io.File
import org.gradle.api.file.DirectoryProperty

/**
 * Writes and deletes a variant's swazzling rules file: the swazzle manifest's method suffix,
 * version and directive names, as JSON.
 */
class SmartSwazzlingManager(
    private val buildDirectory: DirectoryProperty,
    private val config: Config
) {

    /**
     * The build directory is read on each call, not fixed at construction.
     */
    fun rulesFile(variantName: String): File =
        buildDirectory.file("intermediates/embrace/$variantName/swazzling-rules.json").get().asFile

    fun writeRules(variantName: String): File {
        val manifest = SwazzleManifest.buildManifest(config)
        // Only the names of class and interface directives are written. They are sorted, so the
        // output stays the same whatever order the manifest's maps hold.
        val rules = mapOf(
            "methodSuffix" to manifest.methodSuffix,
            "version" to manifest.version,
            "classes" to manifest.classes.keys.sorted(),
            "interfaces" to manifest.interfaces.keys.sorted()
        )
        return rulesFile(variantName).apply {
            parentFile.mkdirs()
            writeText(GsonBuilder().setPrettyPrinting().create().toJson(rules))
        }
    }

    /**
     * Returns false when the file is missing or cannot be deleted; neither case throws.
     */
    fun deleteRules(variantName: String): Boolean = rulesFile(variantName).delete()
}
