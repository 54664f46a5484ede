/*
 * Checks how SettingsStore turns a stored language preference into a locale tag under Robolectric.
 * An explicit "zh" or "en" maps to a fixed regional tag, while "system" follows the qualifiers the
 * emulated device carries at the moment of the call.
 */
package com.talratra.android.data

import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.locale.LocaleManager
import com.talratra.android.data.local.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext(), LocaleManager())

    @Test
    fun localeTagsFollowThePreferenceOrTheSystem() {
        assertEquals("zh-CN", store.resolveLocale("zh"))
        assertEquals("en-US", store.resolveLocale("en"))
        // setQualifiers changes the emulated configuration, so the same "system" argument resolves
        // differently before and after each call to it.
        RuntimeEnvironment.setQualifiers("zh-rCN")
        assertEquals("zh-CN", store.resolveLocale("system"))
        RuntimeEnvironment.setQualifiers("en-rUS")
        assertEquals("en-US", store.resolveLocale("system"))
    }
}
