package com.velvoza.sonidostickers.ui

import android.os.Build
import coil.decode.Decoder
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

/**
 * Returns the Coil decoder factory for animated images: [ImageDecoderDecoder] on API 28+,
 * [GifDecoder] on older devices.
 */
fun animatedImageDecoder(): Decoder.Factory =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ImageDecoderDecoder.Factory()
    else GifDecoder.Factory()
