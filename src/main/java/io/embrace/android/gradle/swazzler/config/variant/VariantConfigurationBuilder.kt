/*
 * Builds a variant's configuration lazily inside a Gradle provider, so nothing is read until the
 * value is queried. The main file is parsed first, then each top-level key of the variant's own
 * file, when that file exists, replaces the main value of the same key. The merged object must
 * hold a non-null app_id or the provider throws when queried. readConfigFile is also used by the
 * plugin's setup to read the main file's api_token.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import java.io.File
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Reads a variant's configuration from `src/main/embrace-config.json`, whose keys
 * `src/<variant>/embrace-config.json` overrides.
 */
class VariantConfigurationBuilder(
    private val projectDir: File,
    private val providers: ProviderFactory
) {

    fun buildVariantConfiguration(variant: AndroidCompactedVariantData): Provider<VariantConfiguration> =
        providers.provider {
            val mainFile = File(projectDir, MAIN_CONFIG_FILE)
            val values = readConfigFile(mainFile)
            val variantFile = File(projectDir, "src/${variant.name}/$CONFIG_FILE_NAME")
            if (variantFile.isFile) {
                // The override is shallow: a nested object in the variant file replaces the main
                // one whole, with no key-by-key merge.
                readConfigFile(variantFile).entrySet().forEach { values.add(it.key, it.value) }
            }
            val appId = values.get("app_id")?.takeIf { !it.isJsonNull }?.asString
                ?: throw SwazzlerException("No app_id for variant=${variant.name} in $mainFile or $variantFile.")
            // A missing or JSON-null ndk_enabled or sdk_config stays null. sdkConfig keeps the
            // value's JSON text from toString, so a string value keeps its quotes.
            VariantConfiguration(
                appId = appId,
                ndkEnabled = values.get("ndk_enabled")?.takeIf { !it.isJsonNull }?.asBoolean,
                sdkConfig = values.get("sdk_config")?.takeIf { !it.isJsonNull }?.toString()
            )
        }

    companion object {
        const val CONFIG_FILE_NAME = "embrace-config.json"
        const val MAIN_CONFIG_FILE = "src/main/$CONFIG_FILE_NAME"

        fun readConfigFile(file: File): JsonObject {
            if (!file.isFile) {
                throw SwazzlerException("Embrace config file $file is missing.")
            }
            return JsonParser.parseString(file.readText()).asJsonObject
        }
    }
}
