package io.embrace.android.gradle.swazzler.config

import java.io.Serializable

/**
 * A variant's values from the embrace-config.json files: the main one, overridden by the variant's
 * own. A null [ndkEnabled] means the files leave it out.
 */
data class VariantConfiguration(
    val appId: String,
    val ndkEnabled: Boolean?,
    val sdkConfig: String?
) : Serializable
