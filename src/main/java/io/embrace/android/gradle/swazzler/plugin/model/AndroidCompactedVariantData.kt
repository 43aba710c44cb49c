/*
 * Reduces an Android variant to its name, flavor name and build type name. The two from overloads
 * let the older ApplicationVariant and the newer Variant API give the same value.
 */
package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.api.variant.Variant
import com.android.build.gradle.api.ApplicationVariant
import java.io.Serializable

/**
 * What the plugin keeps of an Android variant, from either variant API.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val flavorName: String?,
    val buildTypeName: String?
) : Serializable {

    companion object {
        /**
         * Suppressed because ApplicationVariant belongs to the deprecated variant API.
         */
        @Suppress("DEPRECATION")
        fun from(variant: ApplicationVariant) =
            AndroidCompactedVariantData(variant.name, variant.flavorName, variant.buildType.name)

        fun from(variant: Variant) =
            AndroidCompactedVariantData(variant.name, variant.flavorName, variant.buildType)
    }
}
