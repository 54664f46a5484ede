/*
 * Turns a suspending byte fetch and a save helper into a Compose click handler with toast feedback
 * for the user.
 */
package com.talratra.android.feature.workspace.preview

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.talratra.android.R
import com.talratra.android.core.ui.showSuccessToast
import com.talratra.android.core.util.downloadWorkspaceFile
import kotlinx.coroutines.launch

/**
 * Returns a handler that fetches the bytes with [fetchBytes], saves them as [fileName]
 * via [downloadWorkspaceFile] and reports the outcome in a toast. Calls made while a
 * download is still running are ignored.
 */
@Composable
fun rememberWorkspaceDownload(
    fetchBytes: suspend () -> Result<ByteArray>,
    fileName: String,
): () -> Unit {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the composable leaves composition, so
    // a running download stops with the screen.
    val scope = rememberCoroutineScope()
    // This guard is remembered without keys, so it keeps its value even when fetchBytes or
    // fileName change.
    var downloading by remember { mutableStateOf(false) }
    // The handler is rebuilt only when fetchBytes or fileName change, so passing a new lambda on
    // each recomposition yields a new handler each time.
    return remember(fetchBytes, fileName) {
        {
            if (!downloading) {
                downloading = true
                scope.launch {
                    // A failed fetch becomes null, so fetch errors and save errors both end in the
                    // failure toast.
                    val bytes = fetchBytes().getOrNull()
                    val saved = bytes != null && downloadWorkspaceFile(context, bytes, fileName)
                    if (saved) {
                        showSuccessToast(context, context.getString(R.string.toast_downloaded))
                    } else {
                        Toast.makeText(context, R.string.toast_download_failed, Toast.LENGTH_SHORT).show()
                    }
                    downloading = false
                }
            }
        }
    }
}
