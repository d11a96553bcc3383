package com.drabenex.xmediator.core.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Separate names give the waterfall preferences their own file, apart from the general store.
 */
private val Context.xMediatorDataStore: DataStore<Preferences> by preferencesDataStore(name = "xmediator_datastore")
private val Context.waterfallDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "xmediator_waterfall_datastore"
)
