/*
 * A Gradle extension that holds the project's checkpoints; tests read it back by its type.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.provider.Property

/**
 * Holds the project's [SwazzlerTestCheckPoints].
 */
abstract class TestCheckpointsExtension {
    abstract val testCheckpoints: Property<SwazzlerTestCheckPoints>

    companion object {
        const val NAME = "embraceTestCheckpoints"
    }
}
