/*
 * Fetches assistants over HTTP and wraps every failure in a Result. Each call resolves the stored
 * locale setting, lowercases it and sends it as a query parameter. Requests go through a Retrofit
 * service that is built lazily and rebuilt whenever ApiClient reports a different base URL.
 */
package com.talratra.android.data.assistants

import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.local.SettingsStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Repository for reading assistant agents.
 * Builds its API service from ApiClient's base URL, HTTP client and Moshi instance.
 */
@Singleton
class AssistantsRepository
@Inject
constructor(
        private val apiClient: ApiClient,
        private val settingsStore: SettingsStore
) {

    // Lazy-built API service (rebuilt if baseUrl changes)
    private var _api: AssistantsApi? = null
    // Holds the base URL the cached service was built with, and is compared on every getApi call.
    private var _apiBase: String = ""

    private fun getApi(): AssistantsApi {
        val base = apiClient.baseUrl
        if (_api == null || _apiBase != base) {
            _api =
                    Retrofit.Builder()
                            .baseUrl(apiClient.baseUrl)
                            .client(apiClient.okHttpClient)
                            .addConverterFactory(MoshiConverterFactory.create(apiClient.moshi))
                            .build()
                            .create(AssistantsApi::class.java)
            _apiBase = base
        }
        return _api!!
    }

    private suspend fun resolveLocale(): String {
        // first() suspends until the locale flow emits, then takes only that one value.
        val pref = settingsStore.locale.first()
        return settingsStore.resolveLocale(pref).lowercase()
    }

    /** Lists assistants for the current locale. */
    suspend fun list(): Result<List<Agent>> {
        // runCatching turns thrown exceptions, including the non-2xx exception below and a null
        // body hitting !!, into Result.failure.
        return runCatching {
            val locale = resolveLocale()
            val response = getApi().list(locale = locale)
            if (response.isSuccessful) {
                // Page and pagesize are not sent, so only the data list of whatever page the
                // server returns is kept, and the paging counts are dropped.
                response.body()!!.data
            } else {
                throw Exception("Failed to load assistants: ${response.code()}")
            }
        }
    }

    /** Get a single assistant by ID. */
    suspend fun get(id: String): Result<Agent> {
        return runCatching {
            val locale = resolveLocale()
            val response = getApi().get(id, locale)
            if (response.isSuccessful) {
                response.body()!!
            } else {
                throw Exception("Failed to load assistant: ${response.code()}")
            }
        }
    }
}
