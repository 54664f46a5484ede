package com.talratra.android.core.updater

import java.io.File

/**
 * Represents each stage of an app update: idle, checking, a version found, download progress, a
 * downloaded file, an unknown-sources requirement or an error.
 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class NewVersion(val manifest: UpdateManifest) : UpdateState
    data class Downloading(val progress: Float) : UpdateState
    data class Downloaded(val manifest: UpdateManifest, val file: File) : UpdateState
    data object NeedsUnknownSources : UpdateState
    data class Error(val message: String) : UpdateState
}
