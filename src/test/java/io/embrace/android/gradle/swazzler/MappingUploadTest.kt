/*
 * Covers the mapping upload of the release variant from end to end. The mapping file reaches the
 * server after the R8 task runs. A blank API token stores nothing, yet the upload task still
 * completes. A compression failure fails its own task with a TaskException and leaves one report
 * in the build reporter and one exception in the checkpoints.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class MappingUploadTest {
    private val mapping = "com.example.Greeter -> a.a:\n    java.lang.String greet() -> a\n"

    private fun appWithMapping(config: String? = null) =
        (if (config == null) AndroidProject() else AndroidProject(config = config)).apply {
            // The mapping file is written before evaluation, under the release variant's mapping
            // output folder.
            file("build/outputs/mapping/release/mapping.txt", mapping)
        }

    private fun buildId(app: AndroidProject) =
        File(app.dir, "server/PROGUARD/abcde").listFiles()!!.single().name

    @Test
    fun theMappingFileReachesTheServerAfterR8() {
        val app = appWithMapping()
        val project = app.evaluate()
        app.run(project, "minifyReleaseWithR8")
        // The stored text equals the mapping text written above.
        assertEquals(mapping, app.stored("PROGUARD/abcde/${buildId(app)}/mapping.txt").readText())
        assertTrue(app.checkpoints(project).executedTasks.contains("deobfuscationMappingUploadTaskRelease"))
    }

    @Test
    fun aRefusedUploadDoesNotFailTheBuild() {
        // Same app id as the default config, but with an empty token.
        val app = appWithMapping(config = """{"app_id": "abcde", "api_token": ""}""")
        val project = app.evaluate()
        app.run(project, "minifyReleaseWithR8")
        assertFalse(File(app.dir, "server/PROGUARD").exists())
        // The task still counts as executed, so the refusal was handled inside the task, not
        // thrown.
        assertTrue(app.checkpoints(project).executedTasks.contains("deobfuscationMappingUploadTaskRelease"))
    }

    @Test
    fun aFailedCompressionFailsItsTaskAndIsReported() {
        val app = appWithMapping()
        // A plain file takes the place of the release compression folder, so the compressor cannot
        // write its output.
        app.file("build/outputs/embrace/mapping/compressed/release", "a file where the folder goes")
        val project = app.evaluate()
        try {
            app.run(project, "deobfuscationMappingCompressionTaskRelease")
            fail("compression did not fail")
        } catch (expected: TaskException) {
        }
        // The reporter is the shared build service registered under its name.
        val reporter = project.gradle.sharedServices.registrations.getByName(BuildReporter.NAME).service.get() as BuildReporter
        assertEquals("release", reporter.buildData.variantMetadata!!.single().variantName)
        // Exactly one variant entry, for release, holding one exception text.
        assertTrue(reporter.buildData.variantMetadata!!.single().exceptions.single().contains("Failed compressing artifact"))
        assertTrue(app.checkpoints(project).exceptions.single() is TaskException)
    }
}
