package com.velvoza.sonidostickers

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velvoza.sonidostickers.settings.AppSettings

// Actualiza el estado del interruptor y guarda la preferencia de cache.
internal class CacheEnabledToggle(
    private val context: Context,
    private val cacheEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    /**
     * Sets the in-memory switch state first, then persists the same value so both stay in step.
     */
    override fun invoke(enabled: Boolean) {
        cacheEnabled.value = enabled
        AppSettings.setCacheEnabled(context, enabled)
    }
}
