package io.embrace.android.gradle.swazzler.plugin.deobfuscation;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.TaskException;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;

public class DeobfuscationMappingCompressionTask extends GradleTask {
    public static final String NAME = "deobfuscationMappingCompressionTask";
    private static final Logger logger = Logger.newLogger(DeobfuscationMappingCompressionTask.class);

    /**
     * Built when the task is created, using the task's build reporter; replace it through
     * setFileCompressor before the task executes.
     */
    private FileCompressor fileCompressor = new ZstdFileCompressor(getBuildReporter());
    private final RegularFileProperty originalMappingFile = getObjects().fileProperty();
    private final RegularFileProperty compressedMappingFile = getObjects().fileProperty();

    @Override
    public void onRun() {
        try {
            logger.info("Starting Deobfuscation mapping compression task");
            compressMappingFile(getOriginalMappingFile().getAsFile().get());
        } catch (Exception e) {
            // GradleTask.run() reports the wrapped failure to the build reporter. The
            // TaskException from compressMappingFile is wrapped a second time here.
            throw new TaskException("Failed compressing mapping artifact.", e);
        }
    }

    private void compressMappingFile(File inputFile) {
        // The compressor gets only the output directory, not the declared file path, so the name
        // of the file it writes is its own choice.
        String outputDir = compressedMappingFile.getAsFile().get().getParent();
        File compressedFile = fileCompressor.compress(inputFile, outputDir);

        if (compressedFile == null) {
            throw new TaskException("Error while compressing obfuscated mapping file");
        }

        logger.info("Obfuscation mapping file successfully compressed.");
    }

    public void setFileCompressor(FileCompressor fileCompressor) {
        this.fileCompressor = fileCompressor;
    }

    @InputFile
    public RegularFileProperty getOriginalMappingFile() {
        return originalMappingFile;
    }

    @OutputFile
    public RegularFileProperty getCompressedMappingFile() {
        return compressedMappingFile;
    }
}
