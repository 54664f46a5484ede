package com.talratra.android.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore allows one instance per file, so this must stay the only delegate.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "yao_settings")
