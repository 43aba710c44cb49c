package io.embrace.android.gradle.swazzler.config

/**
 * The plugin's project-wide configuration: the suffix of swazzled methods and the API token of the
 * app's main embrace-config.json.
 */
data class Config(
    val swazzlerMethodSuffix: String,
    val apiToken: String?
)
