/*
 * Pairs a variant name with its application id, and both values must be non-null.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

data class VariantDescriptor(
    val variantName: String,
    val appId: String
)
