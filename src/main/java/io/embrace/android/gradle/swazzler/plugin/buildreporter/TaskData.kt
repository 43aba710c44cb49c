package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An Embrace task that ran for a variant.
 */
data class TaskData(
    @SerializedName("n") val name: String
) : Serializable
