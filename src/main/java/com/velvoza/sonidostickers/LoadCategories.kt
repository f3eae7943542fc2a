/*
 * Fetches the audio categories through AudioStickersClient and returns the result unchanged.
 */
package com.velvoza.sonidostickers

import com.velvoza.sonidostickers.net.AudioCategories
import com.velvoza.sonidostickers.net.AudioStickersClient

internal fun loadCategories(): AudioCategories {
    return AudioStickersClient.categories()
}
