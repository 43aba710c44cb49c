package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import java.io.File

/**
 * Extract all properties from the built "build_info.txt" and makes it a map.
 */
fun extractPropertiesFromBuildInfoFile(buildInfoFile: File): Map<String, String> {
    // From the build_info.txt file, extract the right text
    val buildInfoContent = buildInfoFile.readText()
    // Keeps only string entries whose name starts with emb_ and whose value is non-empty; if a
    // name repeats, toMap keeps the last value.
    val propsAsStrings = Regex(
        "<string name=\"(emb_[^\"]+)\">([^<]+)</string>"
    ).findAll(buildInfoContent)

    // Return only the important text
    return propsAsStrings.map(
        { it.groupValues[1] to it.groupValues[2] }
    ).toMap()
}
