// Stand-in for AdMob (com.google.android.gms.ads), which no registry serves here: only the members
// the app calls. Every load succeeds at once and show() dismisses at once; nothing is displayed.
package com.google.android.gms.ads

import android.content.Context

open class AdError(val message: String = "")

class LoadAdError(message: String) : AdError(message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

object MobileAds {
    fun initialize(context: Context) {}
}

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

/** Shared part of the full-screen ads: showing one only tells its callback that it was dismissed. */
open class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun dismiss() {
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
