package io.embrace.android.gradle.swazzler.network

import java.io.File

/**
 * What one upload carries: the file under its upload name, and whose build it belongs to.
 */
data class UploadFileParams(
    val endpoint: EmbraceEndpoint,
    val appId: String,
    val apiToken: String,
    val file: File,
    val filename: String,
    val buildId: String
)
