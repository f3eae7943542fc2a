/*
 * Builds the tab-change animation: incoming content fades in while sliding from a quarter of its
 * width to the right, and outgoing content fades out while sliding a quarter width to the left.
 * For a 400-pixel width, the offsets are 100 and -100.
 */
package com.velvoza.sonidostickers

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

internal object TabSwitchTransition : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(animatedContent: AnimatedContentTransitionScope<Int>): ContentTransform {
        return (
            slideInHorizontally { width -> width / 4 } +
                fadeIn()
            ).togetherWith(
                slideOutHorizontally { width -> -width / 4 } +
                    fadeOut(),
            )
    }
}
