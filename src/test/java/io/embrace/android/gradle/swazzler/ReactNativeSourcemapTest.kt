/*
 * Registers a task under the newer bundle task name and checks that running it stores a
 * `sourcemap.json` holding the bundle and map texts as JSON strings. Without a bundle task, no
 * sourcemap task is registered.
 */
package io.embrace.android.gradle.swazzler

import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ReactNativeSourcemapTest {

    @Test
    fun uploadsTheBundleAndItsMapAfterTheBundleTask() {
        // Declaring `rn` as an output folder is what lets the generator find the two files below.
        val app = AndroidProject(script = "tasks.register('createBundleReleaseJsAndAssets') { outputs.dir('rn') }")
        app.file("rn/index.android.bundle", "console.log(1);")
        app.file("rn/index.android.bundle.map", """{"version":3}""")
        val project = app.evaluate()
        // Only the bundle task is run; the upload reaches the server because it finalizes that
        // task.
        app.run(project, "createBundleReleaseJsAndAssets")
        val build = File(app.dir, "server/SOURCE_MAP/abcde").listFiles()!!.single().name
        val sourcemap = JsonParser.parseString(app.stored("SOURCE_MAP/abcde/$build/sourcemap.json").readText()).asJsonObject
        assertEquals("console.log(1);", sourcemap["bundle"].asString)
        assertEquals("""{"version":3}""", sourcemap["sourcemap"].asString)
    }

    @Test
    fun nothingIsRegisteredWithoutABundleTask() {
        // The name check ignores case.
        assertFalse(AndroidProject().evaluate().tasks.names.any { it.contains("rnSourcemap", true) })
    }
}
