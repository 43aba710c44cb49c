package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.api.variant.ResValue

/**
 * A key of a generated Android resource value.
 */
data class ResValueKeyCompatibility(
    override val type: String,
    override val name: String
) : ResValue.Key
