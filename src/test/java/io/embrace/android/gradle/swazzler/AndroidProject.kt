package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import stubs.GradleHost
import stubs.UploadServer

/**
 * An Android app project, in a new folder, that applies AGP and the plugin as users do, and the
 * upload server stand-in it uploads to.
 */
class AndroidProject(
    config: String = """{"app_id": "abcde", "api_token": "token1", "ndk_enabled": false}""",
    android: String = "",
    script: String = ""
) {
    val dir: File = Files.createTempDirectory("app").toFile()
    val server = UploadServer(0, File(dir, "server"))

    init {
        System.setProperty("embrace.baseUrl", server.baseUrl)
        file("src/main/embrace-config.json", config)
        file(
            "build.gradle",
            """
            apply plugin: 'com.android.application'
            apply plugin: 'io.embrace.android.gradle.swazzler'
            android {
                namespace 'com.example.app'
                compileSdk 34
                buildTypes { release { minifyEnabled true } }
                $android
            }
            $script
            """.trimIndent()
        )
    }

    fun file(path: String, text: String) = File(dir, path).apply {
        parentFile.mkdirs()
        writeText(text)
    }

    fun evaluate(): Project = GradleHost.evaluate(dir)

    /** Runs the task as the build would, with what it depends on and what finalizes it. */
    fun run(project: Project, task: String) = GradleHost.run(project.tasks.getByName(task)) {}

    fun stored(path: String) = File(dir, "server/$path")

    fun checkpoints(project: Project) =
        project.extensions.getByType(TestCheckpointsExtension::class.java).testCheckpoints.get()
}
