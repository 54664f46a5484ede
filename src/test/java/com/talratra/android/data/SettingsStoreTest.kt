package com.talratra.android.data

import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.locale.LocaleManager
import com.talratra.android.data.local.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext(), LocaleManager())

    @Test
    fun preferencesKeepTheirValuesAndColumnsArePerBoard() = runBlocking {
        assertEquals("system", store.locale.first())
        assertEquals("system", store.themeMode.first())
        store.setLocale("zh")
        store.setThemeMode("dark")
        store.setLastBoardId("b1")
        store.setLastColumnId("b1", "col-a")
        assertEquals("zh", store.locale.first())
        assertEquals("dark", store.themeMode.first())
        assertEquals("b1", store.lastBoardId.first())
        assertEquals("col-a", store.lastColumnId("b1").first())
        assertNull(store.lastColumnId("b2").first())
    }

    @Test
    fun localeTagsFollowThePreferenceOrTheSystem() {
        assertEquals("zh-CN", store.resolveLocale("zh"))
        assertEquals("en-US", store.resolveLocale("en"))
        RuntimeEnvironment.setQualifiers("zh-rCN")
        assertEquals("zh-CN", store.resolveLocale("system"))
        RuntimeEnvironment.setQualifiers("en-rUS")
        assertEquals("en-US", store.resolveLocale("system"))
    }
}
