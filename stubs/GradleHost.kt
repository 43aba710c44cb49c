/*
 * Stand-in for the `gradle` command, which can't be had here (no Gradle distribution, no Android
 * SDK). It evaluates an Android app project for real with Gradle's ProjectBuilder, AGP and this
 * plugin, then runs the plugin's tasks named on its command line by executing their actions: first
 * the plugin tasks they depend on, then the tasks that finalize them. AGP's own tasks are not run.
 *
 * Usage: GradleHost <project dir> <task>...
 */
package stubs

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.testfixtures.ProjectBuilder

object GradleHost {
    private const val NDK_VERSION = "26.1.10909125"

    /**
     * Evaluates the project in [projectDir]. When none is set, the Android SDK is an empty folder,
     * the same for every project of the JVM as AGP requires, with only the marks of AGP's default
     * NDK version, which AGP checks when the app declares an external native build.
     */
    fun evaluate(projectDir: File): Project {
        linkGradleModules()
        val localProperties = File(projectDir, "local.properties")
        if (!localProperties.exists()) {
            val sdk = File(System.getProperty("java.io.tmpdir"), "android-sdk-stand-in")
            File(sdk, "ndk/$NDK_VERSION").mkdirs()
            File(sdk, "ndk/$NDK_VERSION/source.properties").writeText("Pkg.Desc = Android NDK\nPkg.Revision = $NDK_VERSION\n")
            localProperties.writeText("sdk.dir=${sdk.absolutePath}\n")
        }
        val project = ProjectBuilder.builder().withProjectDir(projectDir)
            .withGradleUserHomeDir(File(projectDir, "build/gradle-user-home")).build()
        (project as ProjectInternal).evaluate()
        return project
    }

    /**
     * Runs [task] if it is one of the plugin's, after the plugin tasks it depends on and before
     * those that finalize it; other tasks are named and skipped.
     */
    fun run(task: Task, done: MutableSet<Task> = mutableSetOf(), log: (String) -> Unit = ::println) {
        if (!done.add(task)) return
        if (task is GradleTask) {
            task.taskDependencies.getDependencies(task).forEach { run(it, done, log) }
            task.actions.forEach { it.execute(task) }
            log("> Task ${task.path}: ran; outputs ${task.outputs.files.files.filter { it.exists() }}")
        } else {
            log("> Task ${task.path}: not run here (a task of the host)")
        }
        (task as TaskInternal).state.takeIf { !it.executed }?.setOutcome(TaskExecutionOutcome.EXECUTED)
        task.finalizedBy.getDependencies(task).forEach { run(it, done, log) }
    }

    /**
     * Gradle finds its modules by jar name: every module and library jar that the Gradle API jar
     * stands for is linked to it under its own name on `java.class.path`.
     */
    private fun linkGradleModules() {
        if (System.getProperty("java.class.path").contains("gradle-base-services-")) return
        val apiJar = System.getProperty("java.class.path").split(File.pathSeparator)
            .first { File(it).name.startsWith("gradle-api-") }
        val version = File(apiJar).name.removePrefix("gradle-api-").removeSuffix(".jar")
        val links = Files.createTempDirectory("gradle-modules").toFile()
        val names = mutableSetOf<String>()
        ZipFile(apiJar).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith("-classpath.properties") && !it.name.contains('/') }.forEach { entry ->
                names.add(entry.name.removeSuffix("-classpath.properties") + "-$version.jar")
                zip.getInputStream(entry).bufferedReader().readLines()
                    .firstOrNull { it.startsWith("runtime=") }?.removePrefix("runtime=")
                    ?.split(',')?.filter { it.isNotBlank() }?.let(names::addAll)
            }
        }
        val paths = names.map { name ->
            File(links, name).also { Files.createSymbolicLink(it.toPath(), File(apiJar).toPath()) }.path
        }
        System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + paths).joinToString(File.pathSeparator))
    }
}

fun main(args: Array<String>) {
    try {
        val project = GradleHost.evaluate(File(args[0]).absoluteFile)
        val done = mutableSetOf<Task>()
        args.drop(1).forEach { GradleHost.run(project.tasks.getByName(it), done) }
    } catch (e: Exception) {
        e.printStackTrace()
        exitProcess(1)
    }
    exitProcess(0)
}
