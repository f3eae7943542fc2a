/*
 * Selector that returns the token of the sticker it is given.
 */
package com.velvoza.sonidostickers

import com.velvoza.sonidostickers.net.AudioSticker

internal object ExploreStickerToken : Function1<AudioSticker, Any?> {

    override fun invoke(sticker: AudioSticker): Any? = sticker.token

}
