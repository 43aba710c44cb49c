package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * One swazzling directive: a `class` or an `interface` name and the `methods` it names.
 */
data class SwazzleDirective(val directive: Map<String, Any>)
