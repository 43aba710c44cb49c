package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

/**
 * A task that uploads files for the app, with its credentials.
 */
abstract class GradleUploadTask : GradleTask() {

    @get:Input
    val appId: Property<String> = objects.property(String::class.java)

    @get:Input
    val apiToken: Property<String> = objects.property(String::class.java)
}
