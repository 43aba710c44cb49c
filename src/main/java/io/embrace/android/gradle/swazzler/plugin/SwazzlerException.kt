package io.embrace.android.gradle.swazzler.plugin

/**
 * An error of the plugin that stops the build.
 */
class SwazzlerException(message: String) : RuntimeException(message)
