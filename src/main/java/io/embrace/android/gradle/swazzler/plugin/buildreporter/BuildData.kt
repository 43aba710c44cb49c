/*
 * Holds the facts gathered about one build as a data class whose properties Gson reads and writes
 * under short JSON keys set by SerializedName, and which is also Java Serializable. Only the
 * request id is required, and every other value defaults to null, false or an empty list, so a
 * partial record can be built early. The build outcome, start and end times are var properties,
 * and the exception and breadcrumb lists are mutable, so they can be filled in after construction.
 * getAppIdFor searches the variant list for a matching name.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Represents the data collected about a build.
 */
data class BuildData(
    @SerializedName("id") val metadataRequestId: String,
    @SerializedName("v") val variantMetadata: List<VariantData>? = null,
    @SerializedName("sv") val swazzlerVersion: String? = null,
    @SerializedName("gv") val gradleVersion: String? = null,
    @SerializedName("agpv") val agpVersion: String? = null,
    @SerializedName("bc") val isBuildCacheEnabled: Boolean? = null,
    @SerializedName("agpc") val isAgpCacheEnabled: Boolean? = null,
    @SerializedName("cc") val isConfigCacheEnabled: Boolean? = null,
    @SerializedName("ugc") val userGradleCommand: String? = null,
    @SerializedName("gpe") val isGradleParallelExecutionEnabled: Boolean? = null,
    @SerializedName("jvma") val jvmArgs: String? = null,
    @SerializedName("os") val operatingSystem: String? = null,
    @SerializedName("jre") val jreVersion: String? = null,
    @SerializedName("jdk") val jdkVersion: String? = null,
    @SerializedName("be") val buildEnvironment: String? = null,
    @SerializedName("di") val useNewDependencyInstaller: Boolean? = null,
    @SerializedName("asm") val useASM: Boolean? = null,
    @SerializedName("edm") val isEDMEnabled: Boolean? = null,
    @SerializedName("edml") val isEDMLocalFileDependenciesEnabled: Boolean? = null,
    @SerializedName("edmv") val edmVersion: String? = null,
    @SerializedName("cfr") val gradleConfigurationPhaseRan: Boolean = false,
    @SerializedName("bf") var buildFailed: Boolean = false,
    @SerializedName("bst") var buildStartedTime: Long? = null,
    @SerializedName("bet") var buildEndTime: Long? = null,
    @SerializedName("e") val generalExceptions: MutableList<String?> = mutableListOf(),
    @SerializedName("b") val generalBreadcrumbs: MutableList<String?> = mutableListOf()
) : Serializable {

  /**
   * Returns the app id of the first variant whose name matches ignoring case, or an empty string.
   */
  fun getAppIdFor(variant: String): String {
    // A null variantMetadata takes the same path as no match and yields the empty string; for
    // example, "Release" matches a variantName of "release" and returns that entry's appId.
    return variantMetadata?.find { it.variantName.equals(variant, true) }?.appId ?: ""
  }

}
