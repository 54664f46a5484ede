package com.talratra.android.core.updater

/** Result of attempting to launch the install intent. */
sealed interface InstallResult {
    data object Installed : InstallResult

    /**
     * The install intent could not be launched because installing from unknown sources is not
     * allowed.
     */
    data object NeedsUnknownSources : InstallResult
}
