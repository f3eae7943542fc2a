package com.velvoza.sonidostickers

import android.app.Application
import com.velvoza.sonidostickers.ads.AdsManager
import com.velvoza.sonidostickers.ads.RemoteAdsConfig
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main runs the ads reload
     * on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        // Pega aquí tu OneSignal App ID cuando lo tengas. Si se deja en blanco, las
        // notificaciones push quedan desactivadas sin romper el build.
        const val ONESIGNAL_APP_ID = ""
    }

    override fun onCreate() {
        super.onCreate()

        // 1) Monetización lo antes posible.
        RemoteAdsConfig.loadCached(this)
        AdsManager.initialize(this)

        // 2) Refresca la configuración remota; si refresh() devuelve true, recarga los anuncios.
        scope.launch {
            if (RemoteAdsConfig.refresh(this@App)) {
                AdsManager.reload()
            }
        }

        // 3) Notificaciones (OneSignal). Se activa solo si hay App ID.
        if (ONESIGNAL_APP_ID.isNotBlank()) {
            // runCatching keeps a failure in push setup from crashing app start, and its result is
            // discarded.
            runCatching { OneSignal.initWithContext(this, ONESIGNAL_APP_ID) }
        }
    }
}
