/*
 * A Gradle Action that copies the project API token from Config into the internal extension.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action

/**
 * Sets the project's API token from the plugin's [Config].
 */
class ConfigToEmbraceExtensionInternal(private val config: Config) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        // A null token leaves the property with no value, so any get on it fails.
        extension.apiToken.set(config.apiToken)
    }
}
