/*
 * Loads one workspace file for preview and publishes the result as a single state flow. Each load
 * call cancels the previous job, resets state to loading, then takes one of three branches: paths
 * accepted by isImagePath fetch raw bytes, paths accepted by isHtmlPath store a preview URL, and
 * all others fetch text. Every outcome replaces the whole state object, so fields from an earlier
 * file never linger. download fetches bytes on its own and leaves the state untouched.
 */
package com.talratra.android.feature.workspace.preview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.data.workspace.WorkspaceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class WorkspaceFilePreviewViewModel @Inject constructor(
    private val repository: WorkspaceRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(WorkspaceFilePreviewState())
    val state: StateFlow<WorkspaceFilePreviewState> = _state.asStateFlow()

    /**
     * Holds only the latest load, so it can be cancelled when a new one starts.
     */
    private var loadJob: Job? = null

    fun load(workspaceId: String, path: String) {
        // Cancelling first stops a slower earlier request from overwriting the state of a newer
        // file.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = WorkspaceFilePreviewState(isLoading = true, error = null)
            if (isImagePath(path)) {
                // On failure the error is e.message, which may be null, leaving a state with no
                // content and no error.
                repository.fileBytes(workspaceId, path)
                    .onSuccess { bytes ->
                        _state.value = WorkspaceFilePreviewState(imageBytes = bytes, isLoading = false)
                    }
                    .onFailure { e ->
                        _state.value = WorkspaceFilePreviewState(error = e.message, isLoading = false)
                    }
            } else if (isHtmlPath(path)) {
                // This branch stores a URL rather than file contents.
                _state.value = WorkspaceFilePreviewState(
                    htmlUrl = repository.filePreviewUrl(workspaceId, path),
                    isLoading = false,
                )
            } else {
                repository.fileContent(workspaceId, path)
                    .onSuccess { text ->
                        _state.value = WorkspaceFilePreviewState(content = text, isLoading = false)
                    }
                    .onFailure { e ->
                        _state.value = WorkspaceFilePreviewState(error = e.message, isLoading = false)
                    }
            }
        }
    }

    /**
     * This neither uses loadJob nor updates state, and the caller gets the Result directly.
     */
    suspend fun download(workspaceId: String, path: String): Result<ByteArray> =
        repository.fileBytes(workspaceId, path)
}
