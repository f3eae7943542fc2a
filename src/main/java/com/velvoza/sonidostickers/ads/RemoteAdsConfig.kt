package com.velvoza.sonidostickers.ads

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Lee los IDs de AdMob desde `ads_config` de un JSON remoto.
 * Mantiene el último valor válido en memoria y en disco.
 */
object RemoteAdsConfig {

    private const val TAG = "RemoteAdsConfig"
    // The system property points the config elsewhere (e.g. a local replacement server).
    private val CONFIG_URL = System.getProperty("sonidostickers.config",
        "https://downloads.example/config/app_config.json" +
            "?dl=1")
    private const val CACHE_FILE = "ads_config.json"

    // Valores por defecto si no hay configuración remota ni en caché.
    private const val FALLBACK_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"
    private const val FALLBACK_REWARDED_ID = "YOUR_ADMOB_REWARDED_ID"

    var interstitialId: String = FALLBACK_INTERSTITIAL_ID
        private set

    var rewardedId: String = FALLBACK_REWARDED_ID
        private set

    fun loadCached(context: Context) {
        try {
            val cache = File(context.filesDir, CACHE_FILE)
            // With no cache file the fallback ids remain.
            if (cache.exists()) parse(cache.readText())
        } catch (t: Throwable) {
            Log.w(TAG, "No se pudo leer la configuración de anuncios en caché", t)
        }
    }

    /** @return true cuando se descargó la configuración y cambió algún identificador. */
    suspend fun refresh(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val text = httpGet(CONFIG_URL)
            val before = interstitialId to rewardedId
            parse(text)
            try {
                // The raw text is cached only once it parsed, so a body that is not JSON keeps the
                // last valid cache, and loadCached later reads exactly what was downloaded.
                File(context.filesDir, CACHE_FILE).writeText(text)
            } catch (t: Throwable) {
                // El cacheo no es crítico: el parse en memoria funciona igualmente.
            }
            // This is true only when at least one of the two ids differs after parsing.
            before != (interstitialId to rewardedId)
        } catch (t: Throwable) {
            Log.w(TAG, "No se pudo descargar la configuración remota de anuncios", t)
            false
        }
    }

    private fun parse(json: String) {
        // Without an ads_config object both ids stay unchanged.
        val ads = JSONObject(json).optJSONObject("ads_config") ?: return
        // A missing, empty or blank value keeps the previous id, whether that is the fallback, the
        // cached id or the last remote id.
        ads.optString("admob_interstitial_id").trim().takeIf { it.isNotEmpty() }?.let {
            interstitialId = it
        }
        ads.optString("admob_rewarded_id").trim().takeIf { it.isNotEmpty() }?.let {
            rewardedId = it
        }
    }

    private fun httpGet(url: String): String {
        var current = url
        var redirects = 0
        while (true) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                requestMethod = "GET"
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "StickersPro/1.0")
            }
            val code = conn.responseCode
            if (code in 300..399) {
                val location = conn.getHeaderField("Location")
                conn.disconnect()
                check(!location.isNullOrBlank()) { "Redirección inválida" }
                check(++redirects <= 6) { "Demasiadas redirecciones" }
                current = if (location.startsWith("http")) location else URL(URL(current), location).toString()
            } else {
                // Only 200 is accepted. Any other non-3xx code throws, so refresh returns false
                // and the current ids are kept.
                if (code != 200) {
                    conn.disconnect()
                    error("HTTP $code")
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                return text
            }
        }
    }
}
