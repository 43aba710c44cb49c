/*
 * A Gradle Action that links a variant's appId and sdkConfig to its lazily built configuration.
 * The JSON files are only read when one of these values is queried.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Sets a variant's app id and SDK config from its configuration files.
 */
class VariantConfigurationToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantConfiguration: Provider<VariantConfiguration>,
    private val objects: ObjectFactory,
    private val providers: ProviderFactory
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        val variant = extension.variants.maybeCreate(variantName)
        variant.appId.set(variantConfiguration.map { it.appId })
        // flatMap over providers.provider gives sdkConfig no value when the configuration's
        // sdkConfig is null.
        variant.sdkConfig.set(variantConfiguration.flatMap { providers.provider { it.sdkConfig } })
    }
}
