/*
 * A Gradle Action that copies the variant's flavor and build type into its extension entry and
 * sets its generated-resources folder under the build directory.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Action
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory

/**
 * Sets a variant's flavor, build type and generated resources folder from the variant itself.
 */
class VariantDataToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantData: AndroidCompactedVariantData,
    private val buildDirectory: DirectoryProperty,
    private val objects: ObjectFactory
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        val variant = extension.variants.maybeCreate(variantName)
        // An empty flavor name is stored as null, so flavorName has no value and not an empty
        // string.
        variant.flavorName.set(variantData.flavorName?.takeIf { it.isNotEmpty() })
        variant.buildTypeName.set(variantData.buildTypeName)
        // Example: variant 'freeDebug' gives <build dir>/intermediates/embrace/freeDebug/res.
        variant.embraceGeneratedResourcesForResourceInjectionPath.set(
            buildDirectory.dir("intermediates/embrace/$variantName/res")
        )
    }
}
