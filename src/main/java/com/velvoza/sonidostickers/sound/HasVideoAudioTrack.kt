package com.velvoza.sonidostickers.sound

import android.net.Uri

/** Does the video have an audio track? */
internal fun SoundStickerController.hasVideoAudioTrack(uri: Uri): Boolean = StickerMedia.hasAudioTrack(context, uri)
