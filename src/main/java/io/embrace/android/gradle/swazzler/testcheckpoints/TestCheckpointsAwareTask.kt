package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that records to the project's [SwazzlerTestCheckPoints].
 */
interface TestCheckpointsAwareTask {
    @get:Internal
    val testCheckpoints: Property<SwazzlerTestCheckPoints>
}
