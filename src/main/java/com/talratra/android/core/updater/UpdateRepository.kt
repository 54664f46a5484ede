package com.talratra.android.core.updater

import com.talratra.android.BuildConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the update manifest. Its address is a setting (system property [MANIFEST_URL_PROPERTY]);
 * with none set, or self-update off, there is no manifest to read.
 */
@Singleton
class UpdateRepository @Inject constructor() {
    private val client by lazy { OkHttpClient() }

    suspend fun fetchManifest(): Result<UpdateManifest> = withContext(Dispatchers.IO) {
        runCatching {
            val url = System.getProperty(MANIFEST_URL_PROPERTY).orEmpty()
            check(BuildConfig.ENABLE_SELF_UPDATE && url.isNotBlank()) { "no update manifest configured" }
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                check(response.isSuccessful) { "update manifest: HTTP ${response.code}" }
                UpdateManifest.parse(response.body?.string().orEmpty()) ?: error("update manifest: bad JSON")
            }
        }
    }

    companion object {
        const val MANIFEST_URL_PROPERTY = "yao.update.manifest"
    }
}
