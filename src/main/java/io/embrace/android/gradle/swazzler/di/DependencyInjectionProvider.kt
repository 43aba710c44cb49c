/*
 * A Gradle shared build service that holds one NetworkService per build. The service is created on
 * first access with the base URL from its parameters.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.network.NetworkService
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Creates, once per build, the services the plugin's tasks use.
 */
abstract class DependencyInjectionProvider : BuildService<DependencyInjectionProvider.Params> {

    interface Params : BuildServiceParameters {
        val baseUrl: Property<String>
    }

    /**
     * orNull passes null when no base URL is set, and uploadFile then returns an Error.
     */
    val networkService: NetworkService by lazy { NetworkService(parameters.baseUrl.orNull) }

    companion object {
        const val NAME = "embraceDependencyInjectionProvider"
    }
}
