/*
 * Checks which tasks exist per variant and what the resource injection writes. A config file in
 * the `src/release` folder overrides `app_id` for release only. The sdk config is written escaped.
 * Build ids have 32 characters and differ between variants. A missing `app_id` fails the build
 * with a message naming the config file.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.extractPropertiesFromBuildInfoFile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class PluginTest {

    @Test
    fun registersTheTasksOfEachVariant() {
        // The default config has the NDK off.
        val project = AndroidProject().evaluate()
        val names = project.tasks.names
        listOf("Debug", "Release").forEach {
            assertTrue(names.contains("injectEmbraceResources$it"))
            assertTrue(names.contains("generateEmbraceSwazzlingRulesFor$it"))
        }
        // Only release has minification on in the generated build script, and the mapping upload
        // test expects this task there and not for debug.
        assertTrue(names.contains("deobfuscationMappingUploadTaskRelease"))
        assertTrue(!names.contains("deobfuscationMappingUploadTaskDebug"))
        assertTrue(!names.contains("ndkUploadTaskRelease"))
    }

    @Test
    fun injectsTheConfigValuesWithTheVariantOverride() {
        // The apostrophe in the sdk config exercises the escaping.
        val app = AndroidProject(config = """{"app_id": "abcde", "api_token": "t", "sdk_config": {"key": "it's"}}""")
        app.file("src/release/embrace-config.json", """{"app_id": "rel01"}""")
        val project = app.evaluate()
        app.run(project, "injectEmbraceResourcesRelease")
        app.run(project, "injectEmbraceResourcesDebug")

        val release = buildInfo(app, "release")
        assertEquals("rel01", release["emb_app_id"])
        // The object is written as compact JSON, then its quotes and apostrophe are
        // backslash-escaped by ResourceInjector.
        assertEquals("""{\"key\":\"it\'s\"}""", release["emb_sdk_config"])
        assertEquals("release", release["emb_build_type"])
        assertEquals("false", release["emb_ndk_enabled"])
        val debug = buildInfo(app, "debug")
        assertEquals("abcde", debug["emb_app_id"])
        // Each variant gets its own 32-character build id.
        assertEquals(32, debug.getValue("emb_build_id").length)
        assertTrue(debug["emb_build_id"] != release["emb_build_id"])
    }

    @Test
    fun aMissingAppIdStopsTheBuildNamingTheFile() {
        val app = AndroidProject(config = """{"api_token": "t"}""")
        try {
            app.run(app.evaluate(), "injectEmbraceResourcesRelease")
            fail("no app_id accepted")
        } catch (e: Exception) {
            // Gradle wraps the task failure, so the messages of the whole cause chain are joined
            // before searching.
            val messages = generateSequence<Throwable>(e) { it.cause }.joinToString { it.message.orEmpty() }
            assertTrue(messages, messages.contains("No app_id") && messages.contains("src/main/embrace-config.json"))
        }
    }

    /**
     * ResourceInjector adds `values/build_info.xml` to the folder it is given, so the injection
     * writes into `<variant>/res`.
     */
    private fun buildInfo(app: AndroidProject, variant: String) =
        extractPropertiesFromBuildInfoFile(File(app.dir, "build/intermediates/embrace/$variant/res/values/build_info.xml"))
}
