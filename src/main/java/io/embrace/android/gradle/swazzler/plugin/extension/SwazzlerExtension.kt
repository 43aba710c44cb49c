package io.embrace.android.gradle.swazzler.plugin.extension

/**
 * The `swazzler` block of the app's build script. The plugin's settings come from the
 * embrace-config.json files, so the block takes none yet.
 */
abstract class SwazzlerExtension {
    companion object {
        const val NAME = "swazzler"
    }
}
