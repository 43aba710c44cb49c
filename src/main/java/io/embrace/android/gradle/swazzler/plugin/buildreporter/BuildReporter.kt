/*
 * Gathers task errors and breadcrumbs into one BuildData per build, keeping exceptions only as
 * their toString text. Every method that changes state is synchronized, so tasks sharing this
 * service can report at the same time.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Logger
import java.util.UUID
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Keeps the [BuildData] of one build: its breadcrumbs, and the exceptions that the plugin's tasks
 * report, under their variant where it is known.
 */
abstract class BuildReporter : BuildService<BuildServiceParameters.None> {
    private val logger = Logger.newLogger(BuildReporter::class.java)
    private val variants = mutableListOf<VariantData>()

    val buildData = BuildData(metadataRequestId = UUID.randomUUID().toString(), variantMetadata = variants)

    @Synchronized
    fun onException(exception: Throwable) {
        logger.warn("Embrace plugin error: $exception")
        buildData.generalExceptions.add(exception.toString())
    }

    @Synchronized
    fun onException(variantName: String?, exception: Exception) {
        // A null variant name falls back to the general exception list.
        if (variantName == null) {
            onException(exception)
            return
        }
        logger.warn("Embrace plugin error for variant=$variantName: $exception")
        // Finds or creates the entry, so each variant name has one VariantData in variants.
        val variantData = variants.find { it.variantName == variantName }
            ?: VariantData(variantName = variantName).also { variants.add(it) }
        variantData.exceptions.add(exception.toString())
    }

    @Synchronized
    fun onBreadcrumb(message: String) {
        // Breadcrumbs are always general and never tied to a variant.
        buildData.generalBreadcrumbs.add(message)
    }

    companion object {
        const val NAME = "embraceBuildReporter"
    }
}
