package io.embrace.android.gradle.swazzler.util.compression

import java.io.File

/**
 * Compresses a file into a folder.
 */
interface FileCompressor {
    /**
     * Writes [file] compressed to [outputDir] under its own name, and returns it; null on failure.
     */
    fun compress(file: File, outputDir: String): File?
}
