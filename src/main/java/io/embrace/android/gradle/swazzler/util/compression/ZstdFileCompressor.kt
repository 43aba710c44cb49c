/*
 * Streams a file through a zstd encoder into a same-named file in the output folder. Any failure
 * is reported to the build reporter and turned into a null result, so callers must handle null
 * instead of catching.
 */
package io.embrace.android.gradle.swazzler.util.compression

import com.github.luben.zstd.ZstdOutputStream
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import java.io.File
import org.gradle.api.provider.Provider

/**
 * Compresses files with zstd, reporting a failure to the build reporter.
 */
class ZstdFileCompressor(private val buildReporter: Provider<BuildReporter>) : FileCompressor {

    override fun compress(file: File, outputDir: String): File? =
        try {
            // The name is kept as is, with no extension added: `mapping.txt` goes to
            // `<outputDir>/mapping.txt`.
            val output = File(outputDir, file.name)
            // If a plain file sits where the folder should be, `mkdirs` quietly fails and the
            // stream below throws, which the compression failure test relies on.
            output.parentFile.mkdirs()
            // `use` closes both streams, and closing the encoder finishes the compressed output.
            ZstdOutputStream(output.outputStream()).use { zstd -> file.inputStream().use { it.copyTo(zstd) } }
            output
        } catch (e: Exception) {
            buildReporter.get().onException(e)
            null
        }
}
