/*
 * Click action bound to one sticker that toggles its audio preview. It passes the sticker to
 * exploreScreenToggleStickerAudio, along with the player, the context and the shared states for
 * the active token, playing, cache and mute.
 */
package com.velvoza.sonidostickers

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.net.AudioSticker

internal class ExploreToggleStickerAudio(

    private val sticker: AudioSticker,

    private val activeAudioToken: MutableState<String?>,

    private val previewPlaying: MutableState<Boolean>,

    private val previewPlayer: MediaPlayer,

    private val context: Context,

    private val cacheEnabled: MutableState<Boolean>,

    private val previewMuted: MutableState<Boolean>,

) : Function0<Unit> {

    override fun invoke() {

        exploreScreenToggleStickerAudio(activeAudioToken, previewPlaying, previewPlayer, context, cacheEnabled, previewMuted, sticker)

    }

}
