/*
 * Wraps a few Gradle and AGP calls. The providers passed in stay lazy, so files and list elements
 * are resolved only when the property is read.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import java.io.File
import org.gradle.api.Project
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Gradle and AGP calls the plugin makes in one place.
 */
object GradleCompatibilityHelper {

    /**
     * The provider is added unresolved; its value joins the list when the property is read.
     */
    fun <T> add(listProperty: ListProperty<T>, provider: Provider<out T>) {
        listProperty.add(provider)
    }

    /**
     * `getByType` throws when the application plugin's components extension is not registered.
     */
    fun androidComponents(project: Project): ApplicationAndroidComponentsExtension =
        project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)

    /**
     * `JvmStatic` lets Java callers use this as a static method.
     */
    @JvmStatic
    fun fileProvider(property: RegularFileProperty, layout: ProjectLayout, file: Provider<File>) {
        // `layout.file` maps the File provider to a RegularFile provider without resolving it.
        property.set(layout.file(file))
    }
}
