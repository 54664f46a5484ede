/*
 * Fetches a file's bytes through the chat view model, writes them to the cache under the display
 * name and opens the cached file with the part's MIME type. Whatever the result, the shared
 * downloading flag is cleared at the end.
 */
package com.talratra.android.feature.chat.components.renderers

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talratra.android.core.util.openFile
import com.talratra.android.core.util.saveToCache
import com.talratra.android.data.chat.ContentPart
import com.talratra.android.feature.chat.ChatViewModel

import kotlinx.coroutines.CoroutineScope

internal class FileDownloadJob(
    private val viewModel: ChatViewModel,
    private val url: String,
    private val context: Context,
    private val displayName: String,
    private val part: ContentPart,
    private val downloading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = viewModel.fetchFileBytes(url)
        if (result.isSuccess) {
            val bytes = result.getOrThrow()
            val file = saveToCache(context, bytes, displayName)
            // When saveToCache returns null, nothing is opened.
            if (file != null) openFile(context, file, part.mimeType)
        }
        // Reached after both a failed fetch and a success, so the caller's downloading indicator
        // turns off either way.
        downloading.value = false
    }
}
