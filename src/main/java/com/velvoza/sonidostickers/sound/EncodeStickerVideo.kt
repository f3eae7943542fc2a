/*
 * Hands source, PCM, the controller's background and output to Mp4StickerEncoder.encode, wiring
 * its progress reports into controller.progress.
 */
package com.velvoza.sonidostickers.sound

import java.io.File

internal fun encodeStickerVideo(
    source: StickerSource,
    pcm: ShortArray,
    controller: SoundStickerController,
    output: File,
) {
    Mp4StickerEncoder.encode(
        source,
        pcm,
        controller.background,
        output,
        exportProgressCallback(controller),
    )
}
