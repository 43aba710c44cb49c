package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.Logging

/**
 * Logs the plugin's messages through Gradle's logging, under the name of the class that logs.
 */
class Logger<T> private constructor(clazz: Class<T>) {
    private val logger = Logging.getLogger(clazz)

    fun debug(message: String) = logger.debug(message)

    fun info(message: String) = logger.info(message)

    fun warn(message: String) = logger.warn(message)

    companion object {
        @JvmStatic
        fun <T> newLogger(clazz: Class<T>): Logger<T> = Logger(clazz)
    }
}
