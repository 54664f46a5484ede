package com.talratra.android.feature.workspace.browser

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.data.workspace.DirEntry
import com.talratra.android.data.workspace.Workspace
import com.talratra.android.data.workspace.WorkspaceRepository
import com.talratra.android.feature.workspace.preview.isHtmlPath
import com.talratra.android.feature.workspace.preview.isImagePath
import com.talratra.android.feature.workspace.preview.WorkspaceFilePreviewState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Browses the server's workspaces as a file tree.
 *
 * The file preview ([preview]) covers the directory listing rather
 * than replacing it, so "go back" is just "clear preview" when one
 * is open.
 */
@HiltViewModel
class WorkspaceBrowserViewModel @Inject constructor(
    private val repository: WorkspaceRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(WorkspaceBrowserState())
    val state: StateFlow<WorkspaceBrowserState> = _state.asStateFlow()

    // Keyed-latest request versions for the three concurrent loads:
    // only the newest request for each key may write back, so a slow
    // response from a superseded navigation can never overwrite
    // newer state.
    private var listVersion = 0
    private var dirVersion = 0
    private var fileVersion = 0

    init {
        // The workspace list is fetched once, when the view model is created.
        loadWorkspaces()
    }

    /**
     * (Re)loads the workspace list — the browser's root.
     */
    fun loadWorkspaces() {
        // The version is taken before launch, so only the latest reload may write the list or its
        // error.
        val version = ++listVersion
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            repository.list().fold(
                onSuccess = { workspaces ->
                    if (version != listVersion) return@fold
                    _state.value = _state.value.copy(
                        workspaces = workspaces,
                        isLoading = false,
                    )
                },
                onFailure = { err ->
                    if (version != listVersion) return@fold
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = err.message,
                    )
                },
            )
        }
    }

    /**
     * Enters [workspace] at its root.
     */
    fun openWorkspace(workspace: Workspace) {
        // The selection and root path are set synchronously, so openDir and goUp called before the
        // listing arrives already see the new workspace.
        _state.value = _state.value.copy(
            selectedWorkspace = workspace,
            path = "",
            preview = null,
            previewState = WorkspaceFilePreviewState(),
            error = null,
        )
        loadDir(workspace.id, "")
    }

    /**
     * Opens the workspace with [id].
     *
     * Tries the cached list first; on a miss, fetches the single
     * workspace from the repository and opens that. Any failure is
     * absorbed into state's `error` field, never thrown.
     */
    fun openWorkspaceById(id: String) {
        // This uses only the list already in state. On a miss the fetched workspace is opened, but
        // it is not added to that list.
        val cached = _state.value.workspaces.firstOrNull { it.id == id }
        if (cached != null) {
            openWorkspace(cached)
            return
        }
        viewModelScope.launch {
            // This lookup has no version check. If two calls overlap, the one whose response lands
            // last opens its workspace.
            repository.get(id).fold(
                onSuccess = { workspace -> openWorkspace(workspace) },
                onFailure = { err ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = err.message,
                    )
                },
            )
        }
    }

    /** Descends into a child directory. */
    fun openDir(name: String) {
        val workspace = _state.value.selectedWorkspace ?: return
        loadDir(workspace.id, joinPath(_state.value.path, name))
    }

    /**
     * Jumps straight to an arbitrary directory path — used by
     * breadcrumb navigation to climb past the immediate parent.
     */
    fun goToDir(path: String) {
        val workspace = _state.value.selectedWorkspace ?: return
        loadDir(workspace.id, path)
    }

    /**
     * Climbs out of the currently-open workspace back to the
     * workspace list.
     */
    fun goToWorkspaceList() {
        dirVersion++
        _state.value = _state.value.copy(
            selectedWorkspace = null,
            path = "",
            entries = emptyList(),
            isLoading = false,
            preview = null,
            previewState = WorkspaceFilePreviewState(),
            error = null,
        )
    }

    /**
     * Steps one level up: closes the preview if one is open,
     * otherwise moves to the parent directory; at the workspace
     * root, returns to the workspace list.
     */
    fun goUp() {
        val current = _state.value
        // An open preview is closed first. Nothing is reloaded, because path and entries were kept
        // under it.
        if (current.preview != null) {
            closePreview()
            return
        }
        val workspace = current.selectedWorkspace ?: return
        val parent = parentOf(current.path)
        if (parent == null) {
            // At workspace root — go to the workspace list.
            goToWorkspaceList()
        } else {
            loadDir(workspace.id, parent)
        }
    }

    /**
     * Opens a file for preview. The preview kind is chosen by
     * filename extension only — see [isImagePath]/[isHtmlPath].
     * Image is checked before html.
     */
    fun openFile(entry: DirEntry) {
        val current = _state.value
        val workspace = current.selectedWorkspace ?: return
        val filePath = joinPath(current.path, entry.name)

        // The preview ref and its loading flag are set at once, before any fetch, so refresh and
        // retryPreview can find the file while it loads.
        _state.value = current.copy(
            preview = FileRef(workspace.id, filePath, entry.name),
            previewState = WorkspaceFilePreviewState(isLoading = true),
            error = null,
        )

        loadFile(workspace.id, filePath)
    }

    /**
     * Dismisses whatever preview is currently open, returning to
     * the underlying directory listing — that state was never
     * discarded, so this is instantaneous.
     */
    fun closePreview() {
        fileVersion++
        _state.value = _state.value.copy(
            preview = null,
            previewState = WorkspaceFilePreviewState(),
        )
    }

    /**
     * Re-fetches the current preview if one is open, otherwise
     * re-fetches the current directory (or the workspace list at
     * the root).
     */
    fun refresh() {
        // This works from one snapshot of state, so the checks below and selectedWorkspace.id read
        // the same value.
        val current = _state.value
        val preview = current.preview
        if (preview != null) {
            loadFile(preview.workspaceId, preview.path)
        } else if (current.selectedWorkspace != null) {
            // Re-lands on the same path the user was already on,
            // rather than jumping back to the workspace root —
            // refresh shouldn't lose their place.
            loadDir(current.selectedWorkspace.id, current.path)
        } else {
            loadWorkspaces()
        }
    }

    /** Retries just the current preview, e.g. from its error state. */
    fun retryPreview() {
        val preview = _state.value.preview ?: return
        loadFile(preview.workspaceId, preview.path)
    }

    private fun loadDir(openclawWorkspaceId: String, path: String) {
        // Same rule as loadFile: the last loadDir call wins. Its older responses are dropped on
        // success and on failure.
        dirVersion++
        val version = dirVersion
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            repository.listDir(openclawWorkspaceId, path).fold(
                onSuccess = { entries ->
                    if (version != dirVersion) return@fold
                    _state.value = _state.value.copy(
                        path = path,
                        entries = entries.sortedWith(
                            compareByDescending<DirEntry> { it.isDir }
                                .thenBy { it.name.lowercase() },
                        ),
                        isLoading = false,
                    )
                },
                onFailure = { err ->
                    if (version != dirVersion) return@fold
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = err.message,
                    )
                },
            )
        }
    }

    private fun loadFile(openclawWorkspaceId: String, path: String) {
        // The counter is bumped before launch, so call order decides which request is newest, even
        // if the coroutines start out of order.
        fileVersion++
        val version = fileVersion
        viewModelScope.launch {
            // The kind is decided from the extension alone. Image is tested first, so a path that
            // matches both helpers is fetched as bytes and never gets a preview URL.
            val isImage = isImagePath(path)
            val isHtml = isHtmlPath(path)
            _state.value = _state.value.copy(
                previewState = WorkspaceFilePreviewState(isLoading = true),
            )
            if (isImage) {
                repository.fileBytes(openclawWorkspaceId, path).fold(
                    onSuccess = { bytes ->
                        if (version != fileVersion) return@fold
                        _state.value = _state.value.copy(
                            previewState = WorkspaceFilePreviewState(isLoading = false, imageBytes = bytes),
                        )
                    },
                    onFailure = { err ->
                        if (version != fileVersion) return@fold
                        _state.value = _state.value.copy(
                            previewState = WorkspaceFilePreviewState(
                                isLoading = false,
                                error = err.message,
                            ),
                        )
                    },
                )
            } else if (isHtml) {
                // This branch makes no network call. It only builds a URL, but it still checks the
                // version so it cannot replace the result of a newer open.
                if (version != fileVersion) return@launch
                _state.value = _state.value.copy(
                    previewState = WorkspaceFilePreviewState(
                        isLoading = false,
                        htmlUrl = repository.filePreviewUrl(openclawWorkspaceId, path),
                    ),
                )
            } else {
                repository.fileContent(openclawWorkspaceId, path).fold(
                    onSuccess = { content ->
                        if (version != fileVersion) return@fold
                        _state.value = _state.value.copy(
                            previewState = WorkspaceFilePreviewState(isLoading = false, content = content),
                        )
                    },
                    onFailure = { err ->
                        if (version != fileVersion) return@fold
                        _state.value = _state.value.copy(
                            previewState = WorkspaceFilePreviewState(
                                isLoading = false,
                                error = err.message,
                            ),
                        )
                    },
                )
            }
        }
    }

    /** Fetches the raw bytes of the currently open preview. */
    suspend fun downloadPreview(): Result<ByteArray> {
        // With no preview open, this returns a failure value and never throws.
        val preview = _state.value.preview
            ?: return Result.failure(IllegalStateException("no preview open"))
        return repository.fileBytes(preview.workspaceId, preview.path)
    }

    companion object {
        /** Joins a parent path and child name without a leading slash at the root. */
        fun joinPath(base: String, name: String): String =
            if (base.isBlank()) name else "$base/$name"

        /**
         * Parent of [path] — the directory one level up. `null`
         * means already at the workspace root.
         */
        fun parentOf(path: String): String? {
            // Worked examples: "" gives null (at the root), "a" gives "", "a/b/c" gives "a/b", and
            // "/a" gives "" because a slash at index 0 counts as the root.
            if (path.isBlank()) return null
            val slash = path.lastIndexOf('/')
            return if (slash <= 0) "" else path.substring(0, slash)
        }
    }
}
