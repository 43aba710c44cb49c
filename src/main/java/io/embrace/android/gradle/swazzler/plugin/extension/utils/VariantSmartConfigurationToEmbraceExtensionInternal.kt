package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Sets the NDK switch: as the configuration files say, or, when they leave it out, on when the app
 * declares an external native build (CMake or ndk-build).
 */
class VariantSmartConfigurationToEmbraceExtensionInternal(
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val variantConfiguration: Provider<VariantConfiguration>
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        extension.ndkEnabled.set(
            variantConfiguration.map { configuration ->
                configuration.ndkEnabled ?: with(androidExtension.externalNativeBuild) {
                    cmake.path != null || ndkBuild.path != null
                }
            }
        )
    }
}
