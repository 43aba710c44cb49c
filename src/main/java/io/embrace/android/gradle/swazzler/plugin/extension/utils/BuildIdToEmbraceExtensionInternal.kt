/*
 * A Gradle Action that links a variant's buildId to the build id service and creates the variant
 * entry if it is missing.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Sets a variant's build id.
 */
class BuildIdToEmbraceExtensionInternal(
    private val variantName: String,
    private val buildIdProvider: Provider<BuildIdProvider>,
    private val objects: ObjectFactory,
    private val providers: ProviderFactory
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        // map keeps this lazy. getBuildIdFor only runs when buildId is read, so addBuildIdFor must
        // have run for this variant by then.
        extension.variants.maybeCreate(variantName).buildId.set(buildIdProvider.map { it.getBuildIdFor(variantName) })
    }
}
