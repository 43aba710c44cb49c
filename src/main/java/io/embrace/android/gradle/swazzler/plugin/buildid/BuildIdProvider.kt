/*
 * A shared build service that maps variant names to build ids. addBuildIdFor must run for a
 * variant before getBuildIdFor, which otherwise throws IllegalStateException.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Makes, once per build, a build id for each variant.
 */
abstract class BuildIdProvider : BuildService<BuildServiceParameters.None> {
    private val buildIds = ConcurrentHashMap<String, String>()

    fun addBuildIdFor(variantName: String) {
        // computeIfAbsent keeps the first id. Each id is a UUID without dashes, in upper case, 32
        // characters long.
        buildIds.computeIfAbsent(variantName) { UUID.randomUUID().toString().replace("-", "").uppercase() }
    }

    fun getBuildIdFor(variantName: String): String =
        checkNotNull(buildIds[variantName]) { "No build id for variant=$variantName" }

    companion object {
        const val NAME = "embraceBuildIdProvider"
    }
}
