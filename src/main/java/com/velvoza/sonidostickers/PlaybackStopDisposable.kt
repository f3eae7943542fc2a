/*
 * Compose disposal handle that unregisters the given stop callback from PlaybackHub when its
 * effect leaves composition.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.DisposableEffectResult
import com.velvoza.sonidostickers.ui.PlaybackHub

internal class PlaybackStopDisposable(
    private val stop: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = PlaybackHub.unregister(stop)
}
