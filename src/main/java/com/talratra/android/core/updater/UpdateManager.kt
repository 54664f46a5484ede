/*
 * Runs the app's update flow as one state machine exposed through state. check fetches a manifest
 * and moves from Checking to NewVersion or back to Idle. download moves NewVersion to Downloading
 * and then Downloaded, and install hands the file to ApkInstaller and ends at Idle or
 * NeedsUnknownSources. download and install first read the current state and do nothing unless it
 * fits, so calls made out of order are ignored rather than failing. skipVersion and dismiss reset
 * to Idle from any state.
 */
package com.talratra.android.core.updater

import android.util.Log
import com.talratra.android.BuildConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Singleton
class UpdateManager
    @Inject
    constructor(
        private val repository: UpdateRepository,
        private val installer: ApkInstaller,
    ) {
        private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
        val state: StateFlow<UpdateState> = _state.asStateFlow()

        // SupervisorJob keeps one failed download coroutine from cancelling the scope for later
        // ones, and Main runs the post-download state changes and install on the main thread.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // Held only in memory for this instance; check treats a listed version as no update.
        private val skippedVersions = mutableSetOf<String>()

        // Returns true when the state ends as NewVersion and false when the manifest names nothing
        // newer. Mid-flow states are left untouched and, like a failed fetch, return null.
        suspend fun check(): Boolean? {
            // Don't re-check while an update flow is already active
            when (_state.value) {
                is UpdateState.NewVersion -> return true // already showing
                is UpdateState.Downloading,
                is UpdateState.Downloaded,
                is UpdateState.NeedsUnknownSources,
                -> return null // mid-flow, don't disturb
                else -> {}
            }

            // Checking is not one of the guarded states above, so a second call during a fetch
            // starts another fetch.
            _state.value = UpdateState.Checking
            val manifest =
                repository.fetchManifest().getOrNull() ?: run {
                    // Failed fetch or no manifest: back to idle, outcome unknown.
                    _state.value = UpdateState.Idle
                    return null
                }
            val version = manifest.version
            // A missing version, a skipped version, or one for which isNewerVersion against
            // BuildConfig.VERSION_NAME is false all count as no update.
            if (version == null ||
                version in skippedVersions ||
                isNewerVersion(version, BuildConfig.VERSION_NAME).not()
            ) {
                Log.d(
                    TAG,
                    "check: version=$version" +
                        " available=false",
                )
                _state.value = UpdateState.Idle
                return false
            }

            Log.d(TAG, "check: version=$version available=true")
            _state.value = UpdateState.NewVersion(manifest)
            return true
        }

        fun skipVersion() {
            // A version is recorded only when the state is NewVersion with a non-null version; the
            // state resets to Idle either way.
            val version = (_state.value as? UpdateState.NewVersion)?.manifest?.version
            if (version != null) skippedVersions.add(version)
            _state.value = UpdateState.Idle
        }

        fun download() {
            val nv = _state.value as? UpdateState.NewVersion ?: return
            val manifest = nv.manifest
            val apk =
                manifest.apk ?: run {
                    _state.value = UpdateState.Error("missing apk")
                    return
                }
            // A manifest without a version still downloads, passing "latest" to the installer.
            val version = manifest.version ?: "latest"
            // Set before launching so that progress callbacks, which only update a Downloading
            // state, have one to update.
            _state.value = UpdateState.Downloading(0f)
            scope.launch {
                installer.download(apk, version) { p ->
                    _state.update { current ->
                        if (current is UpdateState.Downloading) {
                            current.copy(progress = p)
                        } else {
                            current
                        }
                    }
                }.also { result ->
                    if (_state.value !is UpdateState.Downloading) return@also
                    if (result.isSuccess) {
                        _state.value =
                            UpdateState.Downloaded(
                                manifest,
                                result.getOrThrow(),
                            )
                        // install reads the Downloaded state set just above, so it goes straight
                        // on to launching the installer.
                        install()
                    }
                    result.exceptionOrNull()?.let {
                        Log.w(TAG, "download: $it")
                        // A failure with no message still leaves an Error, with the text "download
                        // failed".
                        _state.value = UpdateState.Error(it.message ?: "download failed")
                    }
                }
            }
        }

        fun install() {
            // Only acts from Downloaded; a Downloaded with a null file returns without changing
            // state.
            val dl = _state.value as? UpdateState.Downloaded ?: return
            val apk = dl.file ?: return
            when (installer.launchInstall(apk)) {
                InstallResult.Installed -> _state.value = UpdateState.Idle
                InstallResult.NeedsUnknownSources -> _state.value = UpdateState.NeedsUnknownSources
            }
        }

        fun dismiss() {
            _state.value = UpdateState.Idle
        }

        companion object {
            private const val TAG = "YAO_UPDATE"
        }
    }
