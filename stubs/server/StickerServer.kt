// Replacement for the three servers the app names and that can't be reached here: the sticker API
// (AudioStickersClient.BASE), its source site (SOURCE) and the ads config (RemoteAdsConfig.CONFIG_URL).
// It serves the small data folder beside it: stickers.tsv lists the stickers, files/ holds their images
// and sounds, ads_config.json the ad ids. Paging, the category filter and the counts come from that data.
// start() points the app at it through the system properties that the app reads.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class StickerServer(private val data: File = File("stubs/server/data"), port: Int = 0) {
    private class Sticker(val token: String, val caption: String, val category: String, val creator: String, val image: String, val sound: String)

    private val stickers = data.resolve("stickers.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t').let { f -> Sticker(f[0], f[1], f[2], f[3], f[4], f.getOrElse(5) { "" }) } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, "text/plain", "$it".toByteArray()) } }
    }

    fun start(): StickerServer {
        server.start()
        System.setProperty("sonidostickers.api", base)
        System.setProperty("sonidostickers.source", base)
        System.setProperty("sonidostickers.config", "$base/config/app_config.json")
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val limit = query["limit"]?.toIntOrNull() ?: 30
        val start = query["cursor"]?.toIntOrNull() ?: 0
        when {
            path == "/categories" -> json(ex, JSONObject()
                .put("categories", JSONArray(stickers.groupingBy { it.category }.eachCount()
                    .map { (c, n) -> JSONObject().put("category", c).put("count", n) }))
                .put("sound", JSONObject().put("count", stickers.count { it.sound.isNotEmpty() })))
            path == "/stickers" -> {
                val all = stickers.filter { query["category"].isNullOrEmpty() || it.category == query["category"] }
                val page = all.drop(start).take(limit)
                val next = (start + limit).takeIf { it < all.size }
                json(ex, JSONObject().put("next", next?.toString() ?: JSONObject.NULL).put("hasMore", next != null)
                    .put("stickers", JSONArray(page.map {
                        JSONObject().put("token", it.token).put("caption", it.caption).put("category", it.category)
                            .put("creator", it.creator).put("hasAudio", it.sound.isNotEmpty())
                            .put("urls", JSONObject().put("webp", "$base/stickers/${it.token}.webp").put("thumbnail", "$base/stickers/${it.token}.webp"))
                    })))
            }
            path == "/api/sound-stickers" -> {
                val page = stickers.drop(start).take(limit)
                val next = (start + limit).takeIf { it < stickers.size }
                json(ex, JSONObject().put("next", next?.toString() ?: JSONObject.NULL).put("items", JSONArray(page.map {
                    JSONObject().put("token", it.token).put("caption", it.caption).put("category", it.category)
                        .put("creator", JSONObject().put("apodo", it.creator)).put("imageUrl", "/stickers/${it.token}.webp")
                        .put("sound", JSONObject().put("m4a", if (it.sound.isEmpty()) "" else "/sound/${it.token}/m4a"))
                })))
            }
            path == "/config/app_config.json" -> send(ex, 200, "application/json", data.resolve("ads_config.json").readBytes())
            path.startsWith("/stickers/") -> file(ex, stickers.find { "/stickers/${it.token}.webp" == path }?.image, "image/webp")
            path.startsWith("/sound/") -> file(ex, stickers.find { "/sound/${it.token}/m4a" == path }?.sound, "audio/mp4")
            else -> send(ex, 404, "text/plain", "no encontrado".toByteArray())
        }
    }

    private fun file(ex: HttpExchange, name: String?, type: String) =
        if (name.isNullOrEmpty()) send(ex, 404, "text/plain", "no encontrado".toByteArray())
        else send(ex, 200, type, data.resolve("files/$name").readBytes())

    private fun json(ex: HttpExchange, body: JSONObject) = send(ex, 200, "application/json", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
