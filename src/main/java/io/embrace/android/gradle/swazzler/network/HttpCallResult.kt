package io.embrace.android.gradle.swazzler.network

/**
 * The outcome of a call to the upload server.
 */
sealed class HttpCallResult {
    object Success : HttpCallResult()

    data class Failure(val code: Int, val errorMessage: String?) : HttpCallResult()

    data class Error(val exception: Exception) : HttpCallResult()
}
