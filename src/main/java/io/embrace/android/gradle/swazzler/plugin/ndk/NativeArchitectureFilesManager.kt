/*
 * Lists a variant's native libraries, grouped by the name of each architecture folder inside its
 * obj folder.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import java.io.File
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Lists a variant's native libraries (`.so` files) by architecture.
 */
class NativeArchitectureFilesManager(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val objFolderCompatibilityHelper: ObjFolderCompatibilityHelper
) {

    /**
     * Each subfolder becomes a key mapped to its .so files in sorted order, and folders without
     * any .so file are dropped. A null from listFiles counts as empty, and an obj folder with no
     * value gives an empty map. Example: obj/arm64-v8a/libfoo.so gives arm64-v8a to [libfoo.so].
     */
    fun getArchitectureFiles(variantName: String): Provider<Map<String, List<File>>> =
        objFolderCompatibilityHelper.getObjFolder(project.layout.buildDirectory, variantName).map { objFolder ->
            objFolder.listFiles(File::isDirectory).orEmpty().associate { architectureFolder ->
                architectureFolder.name to architectureFolder.listFiles { file -> file.name.endsWith(".so") }.orEmpty().sorted()
            }.filterValues { it.isNotEmpty() }
        }.orElse(emptyMap())
}
