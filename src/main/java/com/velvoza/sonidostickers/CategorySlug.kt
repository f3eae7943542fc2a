/*
 * Function object that returns an AudioCategory's slug, widened to the type Any?.
 */
package com.velvoza.sonidostickers

import com.velvoza.sonidostickers.net.AudioCategory

internal object CategorySlug : (AudioCategory) -> Any? {
    override fun invoke(category: AudioCategory): Any? {
        return category.slug
    }
}
