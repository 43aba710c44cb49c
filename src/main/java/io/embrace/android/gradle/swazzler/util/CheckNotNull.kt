package io.embrace.android.gradle.swazzler.util

/**
 * This value, or an [IllegalStateException] when it is null.
 */
fun <T : Any> T?.checkNotNull(): T = checkNotNull(this)
