/*
 * Gradle task that compresses one input file with a FileCompressor, Zstd by default, writing into
 * the directory that holds the declared output file. onRun reads originalFile and derives the
 * output directory from compressedFile's parent. A null result from the compressor, or any other
 * exception, becomes a TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;

public class FileCompressionTask extends GradleTask {
    private static final Logger logger = Logger.newLogger(FileCompressionTask.class);
    /**
     * Created for each task instance; setFileCompressor can swap it, which must happen before
     * onRun to take effect.
     */
    private FileCompressor fileCompressor = new ZstdFileCompressor(getBuildReporter());
    private final RegularFileProperty originalFile = getObjects().fileProperty();
    private final RegularFileProperty compressedFile = getObjects().fileProperty();

    @Override
    public void onRun() {
        try {
            logger.info("Starting file compression task");
            compressFile(getOriginalFile().getAsFile().get());
        } catch (Exception e) {
            // GradleTask.run() reports the wrapped failure to the build reporter.
            throw new TaskException("Failed compressing artifact.", e);
        }
    }

    private void compressFile(File inputFile) {
        // Only the parent directory of the declared output is passed on, so the compressor chooses
        // the file it writes there. The local variable below shadows the field.
        String outputDir = compressedFile.getAsFile().get().getParent();
        File compressedFile = fileCompressor.compress(inputFile, outputDir);

        if (compressedFile == null) {
            throw new TaskException("Error while compressing file");
        }

        logger.info("File successfully compressed.");
    }

    public void setFileCompressor(FileCompressor fileCompressor) {
        this.fileCompressor = fileCompressor;
    }

    @InputFile
    public RegularFileProperty getOriginalFile() {
        return originalFile;
    }

    @OutputFile
    public RegularFileProperty getCompressedFile() {
        return compressedFile;
    }
}
