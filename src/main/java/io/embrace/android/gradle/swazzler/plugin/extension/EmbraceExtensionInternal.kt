/*
 * Holds values that the plugin computes, not ones a user sets. Project-wide values sit on the
 * extension itself. Per-variant values sit in variants, whose entries the Action classes create
 * with maybeCreate before filling them.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import javax.inject.Inject
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property

/**
 * The values the plugin works out for the project and for each of its variants.
 */
abstract class EmbraceExtensionInternal {
    abstract val ndkEnabled: Property<Boolean>
    abstract val apiToken: Property<String>
    /**
     * Entries are keyed by variant name, which Gradle passes to VariantExtension's constructor.
     */
    abstract val variants: NamedDomainObjectContainer<VariantExtension>

    /**
     * One variant's values.
     */
    abstract class VariantExtension @Inject constructor(val name: String) {
        abstract val appId: Property<String>
        abstract val flavorName: Property<String>
        abstract val sdkConfig: Property<String>
        abstract val buildTypeName: Property<String>
        abstract val buildId: Property<String>
        abstract val embraceGeneratedResourcesForResourceInjectionPath: DirectoryProperty
    }

    companion object {
        const val NAME = "embraceInternal"
    }
}
