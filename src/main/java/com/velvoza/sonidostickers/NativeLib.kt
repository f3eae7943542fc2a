/*
 * Parses sticker pack manifests in JSON into an in-memory list of packs, then answers lookups by
 * pack identifier or by index. loadStickersFromJson replaces the whole list, while
 * loadLocalStickersFromJson merges into what is already loaded. Loading the main manifest after
 * the local packs therefore discards them. Every getter reads the shared packs field and returns
 * null, zero, false or "1" when nothing matches. Parse failures are logged and treated as an empty
 * manifest instead of being thrown.
 */
package com.velvoza.sonidostickers

import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Carga de packs de stickers desde un contents.json con este formato:
 *
 *   {
 *     "sticker_packs": [
 *       {
 *         "identifier": "...",
 *         "name": "...",
 *         "publisher": "...",
 *         "tray_image_file": "...",
 *         "image_data_version": "1",
 *         "avoid_cache": false,
 *         "animated_sticker_pack": false,
 *         "stickers": [ { "image_file": "x.webp", "emojis": [":)", ":("] }, ... ]
 *       }
 *     ]
 *   }
 */
object NativeLib {

    private const val TAG = "NativeLib"

    /**
     * Shared by all getters and empty at start, so they return defaults until a load succeeds.
     */
    private var packs: List<PackData> = emptyList()

    private data class StickerData(
        val imageFile: String,
        val emojis: List<String>,
    )

    private data class PackData(
        val identifier: String,
        val name: String,
        val publisher: String,
        val trayImageFile: String,
        val imageDataVersion: String,
        val animated: Boolean,
        val avoidCache: Boolean,
        val stickers: List<StickerData>,
        val local: Boolean,
    )

    fun initLogger() {
        Log.d(TAG, "Logger inicializado")
    }

    /**
     * A malformed document leaves zero packs rather than the previously loaded ones, and the
     * returned count reflects that.
     */
    fun loadStickersFromJson(jsonContent: String): Long {
        packs = try {
            parse(jsonContent, false)
        } catch (t: Throwable) {
            Log.e(TAG, "Error al parsear contents.json", t)
            emptyList()
        }
        Log.d(TAG, "Cargados ${packs.size} paquetes de stickers")
        return packs.size.toLong()
    }

    fun loadLocalStickersFromJson(jsonContent: String): Long {
        val localPacks = try {
            parse(jsonContent, true)
        } catch (t: Throwable) {
            Log.e(TAG, "Error al parsear el manifiesto local", t)
            emptyList()
        }
        // Los packs locales sustituyen a los existentes con el mismo identificador.
        val merged = LinkedHashMap<String, PackData>()
        // Existing packs keep their order and a matching local pack overwrites one in place, while
        // new local packs are appended. For example, existing [a, b] plus local [b', c] gives [a,
        // b', c]. A local parse failure keeps the existing list.
        for (p in packs) merged[p.identifier] = p
        for (p in localPacks) merged[p.identifier] = p
        packs = merged.values.toList()
        Log.d(TAG, "Fusionados ${localPacks.size} packs locales (total ${packs.size})")
        return packs.size.toLong()
    }

    /**
     * Also false for unknown identifiers, not only for packs from the main manifest.
     */
    fun isLocalPack(identifier: String): Boolean =
        pack(identifier)?.local ?: false

    private fun parse(jsonContent: String, local: Boolean): List<PackData> {
        val root = JSONObject(jsonContent)
        // A missing or non-array "sticker_packs" yields no packs rather than an error, so only
        // invalid JSON makes this method throw.
        val packsArray = root.optJSONArray("sticker_packs") ?: JSONArray()
        val result = ArrayList<PackData>(packsArray.length())
        for (i in 0 until packsArray.length()) {
            val packObj = packsArray.optJSONObject(i) ?: continue
            val identifier = packObj.optString("identifier")
            // Packs without an identifier are dropped because every lookup keys on it. If an
            // identifier repeats, pack() finds the first one.
            if (identifier.isEmpty()) continue

            val stickersArray = packObj.optJSONArray("stickers") ?: JSONArray()
            val stickers = ArrayList<StickerData>(stickersArray.length())
            for (j in 0 until stickersArray.length()) {
                val stickerObj = stickersArray.optJSONObject(j) ?: continue
                val imageFile = stickerObj.optString("image_file")
                // Skipped stickers shift later ones down, so the stickerIndex used by the getters
                // counts only the stickers that were kept.
                if (imageFile.isEmpty()) continue
                val emojisArray = stickerObj.optJSONArray("emojis") ?: JSONArray()
                val emojis = ArrayList<String>(emojisArray.length())
                for (k in 0 until emojisArray.length()) {
                    val e = emojisArray.optString(k)
                    if (e.isNotEmpty()) emojis.add(e)
                }
                // A sticker whose emoji list is empty after dropping blank entries gets a single
                // default emoji.
                stickers.add(StickerData(imageFile, emojis.ifEmpty { listOf("🙂") }))
            }

            result.add(
                PackData(
                    identifier = identifier,
                    name = packObj.optString("name"),
                    publisher = packObj.optString("publisher"),
                    trayImageFile = packObj.optString("tray_image_file"),
                    imageDataVersion = packObj.optString("image_data_version", "1"),
                    animated = packObj.optBoolean("animated_sticker_pack", false),
                    avoidCache = packObj.optBoolean("avoid_cache", false) ||
                        packObj.optBoolean("whatsapp_will_not_cache_stickers", false),
                    stickers = stickers,
                    local = local,
                ),
            )
        }
        return result
    }

    /**
     * Linear scan repeated on every getter call.
     */
    private fun pack(identifier: String): PackData? =
        packs.firstOrNull { it.identifier == identifier }

    fun getStickerPackCount(): Long = packs.size.toLong()

    /**
     * Indices outside the list return null instead of throwing.
     */
    fun getStickerPackIdentifier(index: Long): String? =
        packs.getOrNull(index.toInt())?.identifier

    fun getStickerPackName(identifier: String): String? =
        pack(identifier)?.name

    fun getStickerPackPublisher(identifier: String): String? =
        pack(identifier)?.publisher

    fun getStickerPackTrayImage(identifier: String): String? =
        pack(identifier)?.trayImageFile

    fun getStickerPackImageDataVersion(identifier: String): String =
        pack(identifier)?.imageDataVersion ?: "1"

    fun isStickerPackAnimated(identifier: String): Boolean =
        pack(identifier)?.animated ?: false

    fun getStickerPackAvoidCache(identifier: String): Boolean =
        pack(identifier)?.avoidCache ?: false

    fun getStickerCount(identifier: String): Long =
        pack(identifier)?.stickers?.size?.toLong() ?: 0L

    fun getStickerImageFile(packIdentifier: String, stickerIndex: Long): String? =
        pack(packIdentifier)?.stickers?.getOrNull(stickerIndex.toInt())?.imageFile

    /**
     * Emojis are joined with commas, so [":)", ":("] becomes ":),:(". An unknown pack or index
     * gives null.
     */
    fun getStickerEmojis(packIdentifier: String, stickerIndex: Long): String? =
        pack(packIdentifier)?.stickers?.getOrNull(stickerIndex.toInt())
            ?.emojis?.joinToString(",")
}
