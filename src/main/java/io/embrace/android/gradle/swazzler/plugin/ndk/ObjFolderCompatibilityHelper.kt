package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import org.apache.commons.lang3.StringUtils
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Finds where AGP leaves a variant's merged, unstripped native libraries, one folder per ABI.
 * AGP 8 puts them under the name of the merging task, earlier versions straight under the variant.
 */
class ObjFolderCompatibilityHelper(
    private val logger: Logger<ObjFolderCompatibilityHelper>,
    private val providers: ProviderFactory
) {

    fun getObjFolder(buildDirectory: Provider<Directory>, variantName: String): Provider<File> =
        buildDirectory.flatMap { buildDir ->
            providers.provider {
                val variantDir = buildDir.dir("intermediates/merged_native_libs/$variantName").asFile
                listOf(File(variantDir, "merge${StringUtils.capitalize(variantName)}NativeLibs/out/lib"), File(variantDir, "out/lib"))
                    .firstOrNull { it.isDirectory }
                    .also { logger.debug("Native libraries folder for variant=$variantName: $it") }
            }
        }
}
