/*
 * Tests the updater without any UI: UpdateManager's check against the manifest the stub publishes,
 * ApkInstaller's hash check on download, and the install step, which first requires the
 * unknown-sources permission and then opens the APK through a content URI. The manager's state
 * flow is read after each step, and because a download finishes asynchronously, a helper polls the
 * main looper until downloading ends.
 */
package com.talratra.android.feature.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.BuildConfig
import com.talratra.android.core.updater.ApkInstaller
import com.talratra.android.core.updater.UpdateManager
import com.talratra.android.core.updater.UpdateRepository
import com.talratra.android.core.updater.UpdateState
import com.talratra.android.testing.resetAppState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.yao.YaoStubServer

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * The stub starts and app state is cleared inside this initializer, so the manifest property
     * is already set when the repository and manager below are built.
     */
    private val server = YaoStubServer.start("admin@example.com", "secret").also {
        resetAppState()
        System.setProperty(UpdateRepository.MANIFEST_URL_PROPERTY, it.updateManifestUrl())
    }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val installer = ApkInstaller(app)
    private val manager = UpdateManager(UpdateRepository(), installer)

    @After
    fun stop() {
        // Cleared so that a later test does not reach this test's closed server.
        System.clearProperty(UpdateRepository.MANIFEST_URL_PROPERTY)
        server.close()
    }

    @Test
    fun onlyAVersionNewerThanTheBuildAndNotSkippedIsOffered() = runBlocking {
        // Comparing with true makes any result that is not true count as "nothing offered".
        assertFalse(manager.check() == true) // nothing published: the manifest is a 404
        // The build's own version is not newer, so it is not offered.
        server.publishUpdate(BuildConfig.VERSION_NAME, "", null)
        assertFalse(manager.check() == true)
        server.publishUpdate("0.6.40", "fixes", null)
        assertTrue(manager.check() == true)
        // After the offered version is skipped, the next check offers nothing and the state stays
        // Idle.
        manager.skipVersion()
        assertFalse(manager.check() == true)
        assertEquals(UpdateState.Idle, manager.state.value)
    }

    @Test
    fun aDownloadIsCheckedAgainstItsSha256() = runBlocking {
        server.publishUpdate("0.6.40", "", null)
        val apk = UpdateRepository().fetchManifest().getOrThrow().apk!!
        // With its sha256 replaced, the download must fail and leave no file under cache/updates.
        val bad = installer.download(apk.copy(sha256 = "0".repeat(64)), "0.6.40") {}
        assertTrue(bad.isFailure)
        assertFalse(app.cacheDir.resolve("updates/yao-0.6.40.apk").exists())
        var progress = 0f
        // A completed download reports 1 as its last progress value.
        assertTrue(installer.download(apk, "0.6.40") { progress = it }.getOrThrow().isFile)
        assertEquals(1f, progress)
    }

    @Test
    fun theInstallerNeedsUnknownSourcesThenOpensThroughTheFileProvider() {
        server.publishUpdate("0.6.40", "", null)
        // Installs are not permitted yet, so the first attempt stops at NeedsUnknownSources.
        downloadAndInstall()
        assertEquals(UpdateState.NeedsUnknownSources, manager.state.value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        manager.dismiss()
        // The second run, with the permission granted, ends in Idle and starts a viewer intent.
        downloadAndInstall()
        assertEquals(UpdateState.Idle, manager.state.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is shared through the app's FileProvider under cache/updates, and the read-grant
        // flag lets the installer open it.
        assertEquals("content://${app.packageName}.fileprovider/cache/updates/yao-0.6.40.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    private fun downloadAndInstall() {
        assertTrue(runBlocking { manager.check() } == true)
        manager.download()
        // Polls for at most 10 s while the state is Downloading, idling the main looper so work
        // posted there runs. It asserts nothing on timeout, so the caller's next state check is
        // what fails.
        val end = System.currentTimeMillis() + 10_000
        while (manager.state.value is UpdateState.Downloading && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
