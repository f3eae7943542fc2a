package com.velvoza.sonidostickers.sticker

import android.content.Context
import android.util.Log
import com.velvoza.sonidostickers.NativeLib

/**
 * Carga todos los packs de stickers en el runtime nativo: primero los
 * empaquetados en assets (`contents.json`) y luego los packs creados en la app
 * (manifiesto local), fusionados con los anteriores.
 */
object StickerAssetsLoader {

    private const val TAG = "StickerAssetsLoader"

    /**
     * Bundled assets load first, then the local manifest is merged on top. Each step logs its own
     * failure, so a broken contents.json still lets local packs load.
     */
    fun loadAll(context: Context) {
        NativeLib.initLogger()

        try {
            val json = context.assets.open("contents.json").bufferedReader().use { it.readText() }
            NativeLib.loadStickersFromJson(json)
        } catch (t: Throwable) {
            Log.e(TAG, "No se pudo cargar contents.json", t)
        }

        val localManifest = runCatching { LocalPackStore.manifestJson(context) }
            .onFailure { Log.e(TAG, "No se pudo leer el manifiesto local", it) }
            .getOrNull()
        // The merge only runs when the manifest could be read; a read failure has already been
        // logged.
        if (localManifest != null) {
            runCatching { NativeLib.loadLocalStickersFromJson(localManifest) }
                .onFailure { Log.e(TAG, "No se pudo fusionar el manifiesto local", it) }
        }
    }
}
