package com.velvoza.sonidostickers.sound

import android.content.Context

/** Lo que el usuario ya guardó: carpetas de stickers y audios sueltos. */
class SoundLibrary(val folders: List<SoundFolder>, val audios: List<AudioLibraryItem>) {
    companion object {
        fun load(context: Context) = SoundLibrary(SoundStickerStore.listFolders(context), AudioLibrary.list(context))
    }
}
