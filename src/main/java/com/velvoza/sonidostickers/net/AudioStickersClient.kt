/*
 * Fetches audio sticker categories and pages of stickers as JSON, and downloads sticker files,
 * using HttpURLConnection. categories() sums the count for each canonical slug and lists only
 * slugs with at least MIN_CATEGORY_COUNT stickers. stickers() asks the BASE server first. If that
 * request fails, or the reply is in the paged format, it sets legacyWorkerResponse to true and
 * reads SOURCE through sourceStickers() from then on. Every JSON request goes through get(), which
 * follows redirects itself and rejects bodies that look like HTML; downloadTo() repeats the same
 * redirect loop for binary files.
 */
package com.velvoza.sonidostickers.net

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object AudioStickersClient {
    // The servers can be pointed elsewhere (e.g. a local replacement) with these system properties.
    val BASE: String = System.getProperty("sonidostickers.api", "https://audiostickers.example")
    private val SOURCE: String = System.getProperty("sonidostickers.source", "https://ttstickers.pro")
    /**
     * Used in two places: categories() hides slugs below this count, and sourceStickers() gathers
     * at least this many matches when a category is given.
     */
    private const val MIN_CATEGORY_COUNT = 30
    // Set once the worker is known to lack the sticker list format; later calls then go straight to the source site.
    private var legacyWorkerResponse: Boolean? = null
    // Canonical category slug -> slugs that the servers may use for it.
    private val categoryAliases = linkedMapOf(
        "memes" to setOf("memes", "meme"),
        "reacciones" to setOf("reacciones"),
        "risa" to setOf("risa", "risas", "de-risa"),
        "amor" to setOf("amor", "amor-amor", "te-amo"),
        "frases" to setOf("frases"),
        "gatos" to setOf("gatos"),
        "perros" to setOf("perros"),
        "animales" to setOf("animales"),
        "baile" to setOf("baile", "baile-gatito"),
        "musica" to setOf("musica", "musik", "canciones", "cancion", "musica-de-afro"),
        "futbol" to setOf("futbol"),
        "deportes" to setOf("deportes"),
        "anime" to setOf("anime"),
        "caricaturas" to setOf("caricaturas"),
        "peliculas-y-series" to setOf("peliculas-y-series"),
        "videojuegos" to setOf("videojuegos"),
        "famosos" to setOf("famosos"),
        "bebes" to setOf("bebes"),
        "itati" to setOf("itati")
    )
    /**
     * linkedMapOf keeps insertion order, so the alias table fixes the order of the categories()
     * result.
     */
    private val categoryOrder = categoryAliases.keys.toList()

    /**
     * For example, soundUrl("abc", false) gives "$BASE/sound/abc/ogg".
     */
    fun soundUrl(token: String, m4a: Boolean = true): String =
        "$BASE/sound/$token/${if (m4a) "m4a" else "ogg"}"

    fun categories(): AudioCategories {
        val json = JSONObject(get("$BASE/categories"))
        val source = json.optJSONArray("categories") ?: JSONArray()
        val rawCounts = HashMap<String, Int>()
        for (i in 0 until source.length()) {
            val item = source.optJSONObject(i) ?: continue
            // Several raw names can fold into one slug, and names that match no alias count toward
            // "memes".
            val slug = canonicalCategory(item.optString("category"))
            if (slug.isEmpty()) continue
            // For example, "risa" with 20 and "de-risa" with 15 both add to "risa", giving 35,
            // which passes the threshold of 30.
            rawCounts[slug] = (rawCounts[slug] ?: 0) + item.optInt("count")
        }
        // Only categories with enough stickers are listed, in the fixed order.
        val out = categoryOrder.mapNotNull { slug ->
            (rawCounts[slug] ?: return@mapNotNull null)
                .takeIf { it >= MIN_CATEGORY_COUNT }
                ?.let { AudioCategory(slug, it) }
        }
        // The total comes from the nested "sound" object and is 0 when that object or its count is
        // missing.
        return AudioCategories(out, json.optJSONObject("sound")?.optInt("count") ?: 0)
    }

    fun stickers(cursor: String? = null, category: String? = null): AudioStickerPage {
        // Once set, the flag is never reset, so BASE is skipped for the rest of the process.
        if (legacyWorkerResponse == true) return sourceStickers(cursor, category)
        val url = buildString {
            append(BASE).append("/stickers?limit=30")
            if (!cursor.isNullOrBlank()) append("&cursor=").append(URLEncoder.encode(cursor, "UTF-8"))
            if (!category.isNullOrBlank()) append("&category=").append(URLEncoder.encode(category, "UTF-8"))
        }
        val json = try {
            JSONObject(get(url))
        } catch (_: Throwable) {
            legacyWorkerResponse = true
            return sourceStickers(cursor, category)
        }
        // A paged response ("page"/"total") means the worker only proxies the old format.
        if (json.has("page") || json.has("total")) {
            legacyWorkerResponse = true
            return sourceStickers(cursor, category)
        }
        // Only the value true is checked above, so false and null lead to the same path.
        legacyWorkerResponse = false
        val arr = json.optJSONArray("stickers") ?: JSONArray()
        val out = ArrayList<AudioSticker>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val urls = o.optJSONObject("urls")
            out.add(AudioSticker(
                token = o.optString("token"),
                caption = clean(o.optString("caption")),
                category = clean(o.optString("category")),
                creator = clean(o.optString("creator")),
                hasAudio = o.optBoolean("hasAudio", false),
                webpUrl = urls?.optString("webp").orEmpty(),
                thumbnailUrl = urls?.optString("thumbnail").orEmpty()
            ))
        }
        // A JSON null, a blank value or the text "null" all yield a null cursor.
        val next = if (json.isNull("next")) null else clean(json.optString("next"))
        return AudioStickerPage(next, json.optBoolean("hasMore", false), out)
    }

    // Reads the source site directly; with a category it keeps scanning pages (up to 20) until enough matches are found.
    private fun sourceStickers(cursor: String?, category: String?): AudioStickerPage {
        // A category that matches no alias is treated as "memes".
        val wantedCategory = category?.let { canonicalCategory(it) }
        var nextCursor = cursor
        var hasMore: Boolean = true
        var scannedPages = 0
        val out = ArrayList<AudioSticker>()
        // Without a category the loop runs once because of the break below. With one it fetches
        // page after page until 30 matches are collected, 20 pages have been read or the site runs
        // out. A page is always added whole, so the result can hold more than 30 items.
        while (hasMore && scannedPages < 20 && (wantedCategory == null || out.size < MIN_CATEGORY_COUNT)) {
            val url = buildString {
                append(SOURCE).append("/api/sound-stickers?limit=30")
                if (!nextCursor.isNullOrBlank()) append("&cursor=").append(URLEncoder.encode(nextCursor, "UTF-8"))
            }
            val json = JSONObject(get(url))
            val items = json.optJSONArray("items") ?: JSONArray()
            scannedPages++
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                // Items without a token are dropped, since both the webp URL and the returned
                // sticker depend on it.
                val token = o.optString("token").trim()
                if (token.isEmpty()) continue
                val itemCategory = canonicalCategory(o.optString("category"))
                if (wantedCategory != null && itemCategory != wantedCategory) continue
                val sound = o.optJSONObject("sound")
                out.add(AudioSticker(
                    token = token,
                    caption = clean(o.optString("caption")),
                    category = itemCategory,
                    creator = clean(o.optJSONObject("creator")?.optString("apodo").orEmpty()),
                    hasAudio = !sound?.optString("m4a").isNullOrBlank() || !sound?.optString("ogg").isNullOrBlank(),
                    webpUrl = "$SOURCE/stickers/$token.webp",
                    thumbnailUrl = absoluteUrl(o.optString("imageUrl"))
                ))
            }
            nextCursor = clean(json.optString("next"))
            // The returned cursor points just past the last scanned page, so the next call resumes
            // there even if earlier pages held no matches. An empty page also ends paging.
            hasMore = nextCursor != null && items.length() > 0
            if (wantedCategory == null) break
        }
        return AudioStickerPage(nextCursor, hasMore, out)
    }

    private fun absoluteUrl(path: String): String = when {
        // org.json can give the text "null" for a JSON null, so it is treated as missing too.
        path.isBlank() || path == "null" -> ""
        // Paths that do not start with "http" are joined onto SOURCE, so "/img/a.png" becomes
        // "$SOURCE/img/a.png".
        path.startsWith("http") -> path
        else -> "$SOURCE$path"
    }

    // Normalizes a category name to a slug and maps it to its canonical key, falling back to "memes".
    private fun canonicalCategory(value: String): String {
        // For example, "Películas y Series" becomes "peliculas-y-series". Other accented letters,
        // such as ñ, become separators.
        val slug = value.trim().lowercase()
            .replace("á", "a").replace("é", "e").replace("í", "i")
            .replace("ó", "o").replace("ú", "u")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-')
        return categoryAliases.entries.firstOrNull { slug in it.value }?.key ?: "memes"
    }

    /**
     * Returns null for blank input or the literal "null", so callers can use the result as
     * optional text.
     */
    private fun clean(value: String): String? = value.trim().takeIf { it.isNotEmpty() && it != "null" }

    // Follows redirects by hand (at most 6) and rejects HTML responses.
    private fun get(url: String): String {
        var current = url
        var redirects = 0
        while (true) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds.
                connectTimeout = 15000; readTimeout = 20000; requestMethod = "GET"
                // Redirects are followed by the loop, so the headers, including Referer, are set
                // again for each hop according to its host.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "StickersPro/1.0")
                if (current.startsWith(SOURCE)) {
                    setRequestProperty("Referer", "$SOURCE/stickers-con-sonido")
                }
            }
            val code = conn.responseCode
            if (code in 300..399) {
                val location = conn.getHeaderField("Location")
                conn.disconnect()
                if (location.isNullOrBlank()) error("Redirección inválida")
                // Up to 6 redirects are followed; the seventh throws.
                if (++redirects > 6) error("Demasiadas redirecciones")
                // A relative Location is resolved against the URL that returned it.
                current = if (location.startsWith("http")) location else URL(URL(current), location).toString()
                continue
            }
            if (code != 200) {
                val errBody = conn.errorStream?.bufferedReader()?.use { it.readText() }
                conn.disconnect()
                // error() throws IllegalStateException; any error body from the server is appended
                // to the message.
                error("HTTP $code" + (errBody?.let { ": $it" } ?: ""))
            }
            return conn.inputStream.bufferedReader().use { it.readText() }.also {
                conn.disconnect()
                // A body starting with "<" is taken as an HTML page rather than JSON and throws
                // after the connection is closed, which stickers() treats as a reason to fall
                // back.
                if (it.trimStart().startsWith("<")) error("Respuesta no válida del servidor")
            }
        }
    }

    // Downloads into a temporary file next to dest, then moves it into place.
    fun downloadTo(url: String, dest: File) {
        var current = url
        var redirects = 0
        while (true) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000; requestMethod = "GET"
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "StickersPro/1.0")
                if (current.startsWith(SOURCE)) {
                    setRequestProperty("Referer", "$SOURCE/stickers-con-sonido")
                }
            }
            val code = conn.responseCode
            if (code in 300..399) {
                val location = conn.getHeaderField("Location")
                conn.disconnect()
                if (location.isNullOrBlank()) error("Redirección inválida")
                if (++redirects > 6) error("Demasiadas redirecciones")
                current = if (location.startsWith("http")) location else URL(URL(current), location).toString()
                continue
            }
            if (code != 200) {
                conn.disconnect(); error("HTTP $code al descargar ${dest.name}")
            }
            conn.inputStream.use { input ->
                dest.parentFile?.mkdirs()
                // The partial file sits beside dest, so an interrupted copy never leaves a
                // truncated dest behind.
                val tmp = File(dest.parentFile, dest.name + ".tmp")
                tmp.outputStream().use { input.copyTo(it) }
                // If the rename fails, for example because dest already exists on some file
                // systems, the temporary file is copied over dest and then deleted.
                if (!tmp.renameTo(dest)) {
                    tmp.copyTo(dest, overwrite = true); tmp.delete()
                }
            }
            // This is reached only after a 200 response has been written, and it ends the redirect
            // loop.
            conn.disconnect(); return
        }
    }
}
