package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that reports to the build's [BuildReporter].
 */
interface BuildReporterAwareTask {
    @get:Internal
    val buildReporter: Property<BuildReporter>
}
