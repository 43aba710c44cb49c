package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * The swazzling directives the plugin ships with.
 */
val swazzleDirectives: List<SwazzleDirective> = listOf(
    SwazzleDirective(mapOf("class" to "android.webkit.WebViewClient", "methods" to listOf("onPageStarted"))),
    SwazzleDirective(mapOf("class" to "okhttp3.OkHttpClient\$Builder", "methods" to listOf("build"))),
    SwazzleDirective(mapOf("interface" to "android.view.View\$OnClickListener", "methods" to listOf("onClick"))),
    SwazzleDirective(mapOf("interface" to "android.view.View\$OnLongClickListener", "methods" to listOf("onLongClick")))
)
