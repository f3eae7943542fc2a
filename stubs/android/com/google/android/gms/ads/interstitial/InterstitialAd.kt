// Stand-in for AdMob's interstitial ad (not served here): loads at once, dismisses when shown.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor() : FullScreenAd() {
    fun show(activity: Activity) = dismiss()

    companion object {
        // Ignores adUnitId and request, which AdMob uses to fetch; never calls onAdFailedToLoad.
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            callback.onAdLoaded(InterstitialAd())
    }
}

abstract class InterstitialAdLoadCallback {
    abstract fun onAdLoaded(ad: InterstitialAd)
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
