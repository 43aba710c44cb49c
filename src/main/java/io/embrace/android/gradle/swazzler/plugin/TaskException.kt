package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.GradleException

/**
 * Fails one of the plugin's tasks.
 */
class TaskException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    GradleException(message, cause)
