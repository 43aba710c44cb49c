package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import java.io.File

/**
 * Extract all properties from the built "build_info.xml" and makes it a map.
 */
fun extractPropertiesFromBuildInfoFile(buildInfoFile: File): Map<String, String> {
    // From the build_info.xml file, extract the right text
    val buildInfoContent = buildInfoFile.readText()
    // Keeps only string entries whose name starts with emb_ and whose value is non-empty; if a
    // name repeats, toMap keeps the last value.
    val propertyMatches = Regex(
        "<string name=\"(emb_[^\"]+)\">([^<]+)</string>"
    ).findAll(buildInfoContent)

    // Return only the important text
    return propertyMatches.map { it.groupValues[1] to it.groupValues[2] }.toMap()
}
