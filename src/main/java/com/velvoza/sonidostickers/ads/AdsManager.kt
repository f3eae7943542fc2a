package com.velvoza.sonidostickers.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/** Gestor de anuncios: inicializa AdMob y precarga intersticiales y recompensados. */
object AdsManager {

    private const val TAG = "AdsManager"

    private var initialized = false
    private var appContext: Context? = null

    private var interstitial: InterstitialAd? = null
    private var rewarded: RewardedAd? = null

    /** Evita cargas duplicadas en paralelo (reintentos o llamadas concurrentes). */
    private var loadingInterstitial = false
    private var loadingRewarded = false

    /** Inicializa AdMob una sola vez y precarga los anuncios. */
    fun initialize(context: Context) {
        if (initialized) return
        // Set before the try, so a failed initialization is not attempted again.
        initialized = true
        // The application context is kept so that reload can run without an activity.
        appContext = context.applicationContext
        try {
            MobileAds.initialize(context.applicationContext)
            loadInterstitial(context.applicationContext)
            loadRewarded(context.applicationContext)
        } catch (t: Throwable) {
            Log.w(TAG, "No se pudo inicializar AdMob", t)
        }
    }

    /**
     * Limpia los anuncios precargados y vuelve a cargarlos con los ids actuales.
     */
    fun reload() {
        val context = appContext ?: return
        interstitial = null
        rewarded = null
        // Flags are cleared so the new loads start with the current ids even while an earlier
        // request is still pending; that request's callbacks are then ignored.
        loadingInterstitial = false
        loadingRewarded = false
        loadInterstitial(context)
        loadRewarded(context)
    }

    private fun loadInterstitial(context: Context) {
        // At most one load per ad type is in flight; an ad already held also skips the request.
        if (interstitial != null || loadingInterstitial) return
        loadingInterstitial = true
        val unitId = RemoteAdsConfig.interstitialId
        try {
            InterstitialAd.load(
                context,
                unitId,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        if (unitId != RemoteAdsConfig.interstitialId) return
                        interstitial = ad
                        loadingInterstitial = false
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        if (unitId != RemoteAdsConfig.interstitialId) return
                        interstitial = null
                        loadingInterstitial = false
                        Log.w(TAG, "Intersticial no cargado: ${error.message}")
                    }
                },
            )
        } catch (t: Throwable) {
            // If load throws synchronously no callback will clear the flag, so it is reset here to
            // allow later retries.
            loadingInterstitial = false
        }
    }

    private fun loadRewarded(context: Context) {
        if (rewarded != null || loadingRewarded) return
        loadingRewarded = true
        val unitId = RemoteAdsConfig.rewardedId
        try {
            RewardedAd.load(
                context,
                unitId,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        if (unitId != RemoteAdsConfig.rewardedId) return
                        rewarded = ad
                        loadingRewarded = false
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        if (unitId != RemoteAdsConfig.rewardedId) return
                        rewarded = null
                        loadingRewarded = false
                        Log.w(TAG, "Recompensado no cargado: ${error.message}")
                    }
                },
            )
        } catch (t: Throwable) {
            loadingRewarded = false
        }
    }

    /**
     * Muestra el intersticial si ya está preparado. [onDismissed] se ejecuta cuando el anuncio
     * se cierra o si no hay uno listo (para que el flujo de la app continúe igualmente).
     */
    fun showInterstitial(activity: Activity?, onDismissed: () -> Unit) {
        // Without an activity nothing can be shown, but the caller's flow still continues.
        if (activity == null) { onDismissed(); return }
        val ad = interstitial
        if (ad == null) {
            onDismissed()
            loadInterstitial(activity) // prepara el siguiente para la próxima vez
            return
        }
        // The slot is emptied before showing so a second call cannot show the same ad again, and
        // so the reload in the callbacks below is not blocked by the non-null check in
        // loadInterstitial.
        interstitial = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                loadInterstitial(activity)
                onDismissed()
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                loadInterstitial(activity)
                onDismissed()
            }
        }
        ad.show(activity)
    }

    /**
     * Muestra el recompensado si está listo. Al cerrarse se recarga el siguiente.
     */
    fun showRewarded(activity: Activity?) {
        if (activity == null) return
        val ad = rewarded
        if (ad == null) {
            loadRewarded(activity)
            return
        }
        // Same as with the interstitial: emptied first so the dismiss callbacks can load the next
        // one.
        rewarded = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { loadRewarded(activity) }
            override fun onAdFailedToShowFullScreenContent(error: AdError) { loadRewarded(activity) }
        }
        // No action is taken on the earned reward; only the reload happens.
        ad.show(activity) { }
    }
}
