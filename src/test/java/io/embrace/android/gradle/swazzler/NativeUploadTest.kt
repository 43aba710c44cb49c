/*
 * Covers the native upload of a CMake app whose config has no `ndk_enabled`. Each ABI's library
 * and the line number mapping file are stored under the same build id. The mapping upload is
 * recorded two places after the NDK upload. An explicit false registers neither upload task.
 */
package io.embrace.android.gradle.swazzler

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NativeUploadTest {
    private val mappingPath = "unityLibrary/src/main/Il2CppOutputProject/Source/il2cppOutput/Symbols/LineNumberMappings.json"

    /** An app with a CMake build and no `ndk_enabled`, its native libraries and Unity's mapping file. */
    private fun unityApp(config: String) = AndroidProject(
        config = config,
        android = "externalNativeBuild { cmake { path 'src/main/cpp/CMakeLists.txt' } }"
    ).apply {
        // The libraries are placed in the merge-task subfolder that ObjFolderCompatibilityHelper
        // tries first.
        listOf("arm64-v8a", "x86").forEach {
            file("build/intermediates/merged_native_libs/release/mergeReleaseNativeLibs/out/lib/$it/libgame.so", "lib for $it")
        }
        // Gives the path named in `externalNativeBuild` a real CMake file.
        file("src/main/cpp/CMakeLists.txt", "add_library(game SHARED game.c)\n")
        file(mappingPath, """{"Game.cpp": {"3": ["Assets/Game.cs", 9]}}""")
    }

    @Test
    fun uploadsEachLibraryThenTheIl2cppMapping() {
        // No `ndk_enabled` key here, yet the test expects the NDK upload to run.
        val app = unityApp("""{"app_id": "abcde", "api_token": "t"}""")
        val project = app.evaluate()
        app.run(project, "mergeReleaseNativeLibs")
        // Exactly one build folder holds both libraries and the mapping.
        val build = File(app.dir, "server/NDK/abcde").listFiles()!!.single().name
        assertEquals("lib for arm64-v8a", app.stored("NDK/abcde/$build/arm64-v8a/libgame.so").readText())
        assertEquals("lib for x86", app.stored("NDK/abcde/$build/x86/libgame.so").readText())
        assertEquals(File(app.dir, mappingPath).readText(), app.stored("IL2CPP/abcde/$build/LineNumberMappings.json").readText())
        val executed = app.checkpoints(project).executedTasks
        // Exactly one other task is recorded between the two uploads; for example, if the NDK
        // upload sits at index 3, the mapping upload must sit at index 5.
        assertEquals(executed.indexOf("ndkUploadTaskRelease") + 2, executed.indexOf("il2cppMappingUploadTaskRelease"))
    }

    @Test
    fun nothingIsRegisteredWithTheNdkOff() {
        // An explicit false registers neither the NDK task nor any task whose name starts with
        // "il2cpp".
        val project = unityApp("""{"app_id": "abcde", "api_token": "t", "ndk_enabled": false}""").evaluate()
        assertFalse(project.tasks.names.any { it.startsWith("ndkUploadTask") || it.startsWith("il2cpp") })
    }
}
