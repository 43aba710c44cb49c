package io.embrace.android.gradle.swazzler.di

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that is handed the plugin's [DependencyInjectionProvider].
 */
interface DependencyInjectionAware {
    @get:Internal
    val dependencyInjectionProvider: Property<DependencyInjectionProvider>
}
