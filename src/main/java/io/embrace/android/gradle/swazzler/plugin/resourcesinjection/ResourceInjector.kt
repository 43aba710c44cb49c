/*
 * Turns a Configuration into Android string resources. The values are put into an ordered map, the
 * nulls are dropped, each value is escaped, and the result is written as one
 * `values/build_info.xml` under the given folder, replacing any earlier file.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import java.io.File
import java.io.IOException

/**
 * Writes the build info resources, `values/build_info.xml`: one `emb_` string per value set.
 */
class ResourceInjector {

    /**
     * The values that the build info resources hold.
     */
    interface Configuration {
        val buildId: String
        val appId: String
        val ndkEnabled: Boolean
        val sdkConfig: String?
        val buildTypeName: String
        val flavorName: String?
    }

    @Throws(IOException::class)
    fun writeBuildInfoFile(buildInfoFileDirectory: File, configuration: Configuration) {
        // The linked map keeps this order in the file: the app id comes first and the flavor last.
        val values = linkedMapOf(
            "emb_app_id" to configuration.appId,
            "emb_build_id" to configuration.buildId,
            "emb_ndk_enabled" to configuration.ndkEnabled.toString(),
            "emb_sdk_config" to configuration.sdkConfig,
            "emb_build_type" to configuration.buildTypeName,
            "emb_flavor" to configuration.flavorName
        )
        // A null sdk config or flavor leaves its string out of the file entirely. Backslashes are
        // escaped before quotes, so the added backslashes are not doubled; `{"key":"it's"}`
        // becomes `{\"key\":\"it\'s\"}`.
        val strings = values.filterValues { it != null }.entries.joinToString("") { (name, value) ->
            "    <string name=\"$name\">${escape(value!!)}</string>\n"
        }
        val buildInfoFile = File(buildInfoFileDirectory, "values/build_info.xml")
        // An existing `values` folder is fine; an exception is thrown only when the folder is
        // missing and cannot be made.
        if (!buildInfoFile.parentFile.isDirectory && !buildInfoFile.parentFile.mkdirs()) {
            throw IOException("Cannot create ${buildInfoFile.parentFile}")
        }
        buildInfoFile.writeText("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n$strings</resources>\n")
    }

    /**
     * Escapes a value for an Android string resource.
     */
    private fun escape(value: String) = value
        .replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
