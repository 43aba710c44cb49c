package io.embrace.android.gradle.swazzler.network

/**
 * The upload server's path for each kind of file the plugin uploads.
 */
enum class EmbraceEndpoint(val path: String) {
    PROGUARD("/upload/mapping"),
    NDK("/upload/ndk"),
    IL2CPP("/upload/il2cpp"),
    SOURCE_MAP("/upload/sourcemap")
}
