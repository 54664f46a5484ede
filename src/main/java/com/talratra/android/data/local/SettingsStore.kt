/*
 * Keeps app preferences in one Preferences DataStore file. Each preference is exposed as a Flow
 * that emits again on every change to the file, and writes go through suspend edits. Locale and
 * theme fall back to "system" when unset, while the last board and per-board column stay null
 * until first written. Each board's column choice gets its own key, so every board remembers its
 * own column. resolveLocale passes a stored preference to LocaleManager to get the server's tag.
 */
package com.talratra.android.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.talratra.android.core.locale.LocaleManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps a single DataStore for this file name per process, because two active
 * DataStores on one file would fail.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "yao_settings")

/**
 * App preferences: language, theme, and the last board and column viewed on the kanban.
 */
@Singleton
class SettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val localeManager: LocaleManager,
) {
    private companion object {
        val KEY_LOCALE = stringPreferencesKey("locale")
        val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        val KEY_LAST_BOARD_ID = stringPreferencesKey("last_board_id")
        /**
         * Builds the key from the board id, so board "b1" is stored under "last_column_id_b1".
         */
        fun lastColumnKey(boardId: String) = stringPreferencesKey("last_column_id_$boardId")
    }

    /** "system", "zh" or "en". */
    val locale: Flow<String> = context.settingsDataStore.data.map { it[KEY_LOCALE] ?: "system" }

    /** "system", "light" or "dark". */
    val themeMode: Flow<String> = context.settingsDataStore.data.map { it[KEY_THEME_MODE] ?: "system" }

    val lastBoardId: Flow<String?> = context.settingsDataStore.data.map { it[KEY_LAST_BOARD_ID] }

    fun lastColumnId(boardId: String): Flow<String?> =
        context.settingsDataStore.data.map { it[lastColumnKey(boardId)] }

    suspend fun setLocale(locale: String) {
        context.settingsDataStore.edit { it[KEY_LOCALE] = locale }
    }

    suspend fun setThemeMode(mode: String) {
        context.settingsDataStore.edit { it[KEY_THEME_MODE] = mode }
    }

    suspend fun setLastBoardId(id: String) {
        context.settingsDataStore.edit { it[KEY_LAST_BOARD_ID] = id }
    }

    // edit does an atomic read-modify-write, leaving every other key as it was.
    suspend fun setLastColumnId(boardId: String, columnId: String) {
        context.settingsDataStore.edit { it[lastColumnKey(boardId)] = columnId }
    }

    /** The server's locale tag ("zh-CN", "en-US") for a stored preference. */
    fun resolveLocale(pref: String): String = localeManager.currentLocaleTag(pref)
}
