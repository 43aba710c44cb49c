package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * Records the plugin's tasks that ran to the end and the exceptions met, for tests to check.
 */
class SwazzlerTestCheckPoints {
    val executedTasks: MutableList<String> = mutableListOf()
    val exceptions: MutableList<Exception> = mutableListOf()

    @Synchronized
    fun executed(name: String) {
        executedTasks.add(name)
    }

    @Synchronized
    fun exception(e: Exception) {
        exceptions.add(e)
    }
}
