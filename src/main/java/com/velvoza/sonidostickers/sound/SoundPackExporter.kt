package com.velvoza.sonidostickers.sound

import android.content.Context
import com.velvoza.sonidostickers.sticker.LocalPackStore
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exporta a ZIP (en exports/ de los archivos externos de la app, o filesDir si no hay) una carpeta
 * de stickers con sonido o un pack propio con su contents.json.
 */
object SoundPackExporter {
    sealed class Result {
        class Success(val file: File) : Result()
        class Error(val message: String) : Result()
    }

    /** A null folder exports the stickers outside any folder as "Mis sonidos". */
    fun exportZip(context: Context, folder: SoundFolder?, items: List<SoundStickerItem>): Result {
        if (items.isEmpty()) return Result.Error("No hay stickers para exportar")
        val names = mutableSetOf<String>()
        return zip(context, folder?.name ?: "Mis sonidos") { out ->
            items.forEach {
                // Repeated names get the sticker id in front, since a ZIP can't hold two equal entries.
                val name = safe(it.displayName.removeSuffix(".mp4")) + ".mp4"
                out.add(if (names.add(name)) name else "${it.id}_$name", it.file)
            }
        }
    }

    /** The pack's WebP files go under <identifier>/, next to a contents.json that lists only this pack. */
    fun exportLocalPack(context: Context, pack: LocalPackStore.LocalPack): Result = zip(context, pack.name) { out ->
        val manifest = JSONObject(LocalPackStore.manifestJson(context) ?: error("No se encontró el pack"))
        val all = manifest.optJSONArray("sticker_packs") ?: JSONArray()
        val entry = (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.optString("identifier") == pack.identifier }
            ?: error("No se encontró el pack")
        manifest.put("sticker_packs", JSONArray().put(entry))
        out.putNextEntry(ZipEntry("contents.json"))
        out.write(manifest.toString(2).toByteArray())
        out.closeEntry()
        LocalPackStore.packDir(context, pack.identifier).listFiles()?.sortedBy { it.name }?.forEach {
            out.add("${pack.identifier}/${it.name}", it)
        }
    }

    private fun zip(context: Context, name: String, write: (ZipOutputStream) -> Unit): Result {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "exports").apply { mkdirs() }
        val file = File(dir, safe(name).ifBlank { "export" } + ".zip")
        return runCatching {
            ZipOutputStream(file.outputStream().buffered()).use(write)
            Result.Success(file)
        }.getOrElse {
            file.delete()
            Result.Error(it.message ?: "No se pudo exportar")
        }
    }

    private fun ZipOutputStream.add(name: String, file: File) {
        putNextEntry(ZipEntry(name))
        file.inputStream().use { it.copyTo(this) }
        closeEntry()
    }

    /** Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_'. */
    private fun safe(name: String) = name.trim().replace(Regex("[^A-Za-z0-9._-]"), "_")
}
