package com.velvoza.sonidostickers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.sticker.StickerAssetsLoader
import java.io.File
import java.io.IOException

class StickerContentProvider : ContentProvider() {

    companion object {
        private const val TAG = "StickerContentProvider"

        private const val PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.example.stickerapp"
        private const val IOS_APP_DOWNLOAD_LINK = ""
        private const val PUBLISHER_EMAIL = ""
        private const val PUBLISHER_WEBSITE = "https://publisher.example"
        private const val PRIVACY_POLICY_WEBSITE = ""
        private const val LICENSE_AGREEMENT_WEBSITE = ""

        /**
         * Match codes returned by `uriMatcher`. `query` handles only the first three and returns
         * null for `STICKERS_ASSET`, which is served only by `getType` and `openAssetFile`.
         */
        private const val METADATA = 1
        private const val METADATA_FOR_PACK = 2
        private const val STICKERS = 3
        private const val STICKERS_ASSET = 4

        /**
         * Kept in the companion and assigned in `onCreate`, so reading it before `onCreate` has
         * run throws `UninitializedPropertyAccessException`.
         */
        private lateinit var uriMatcher: UriMatcher

        /**
         * Order matters because `MatrixCursor.addRow` maps values by position. `metadataRow` must
         * return its 13 values in exactly this order; for example, index 10 is
         * `image_data_version`.
         */
        private val METADATA_COLUMNS = arrayOf(
            "sticker_pack_identifier",
            "sticker_pack_name",
            "sticker_pack_publisher",
            "sticker_pack_icon",
            "android_play_store_link",
            "ios_app_download_link",
            "publisher_email",
            "publisher_website",
            "privacy_policy_website",
            "license_agreement_website",
            "image_data_version",
            "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"
        )

        /**
         * Rows in `getStickersCursor` are built positionally as file name first, then emoji
         * string.
         */
        private val STICKERS_COLUMNS = arrayOf(
            "sticker_file_name",
            "sticker_emoji"
        )

        /**
         * Assigned in `onCreate` and reused by `getType` to build its vendor MIME types.
         */
        private var authority: String = ""

        /**
         * Each `*` matches exactly one path segment. So "metadata/pack1" gives
         * `METADATA_FOR_PACK`, "metadata/pack1/x" gives `NO_MATCH`, and
         * "stickers_asset/pack1/a.webp" gives `STICKERS_ASSET`.
         */
        private fun buildUriMatcher(authority: String): UriMatcher {
            val matcher = UriMatcher(UriMatcher.NO_MATCH)
            matcher.addURI(authority, "metadata", METADATA)
            matcher.addURI(authority, "metadata/*", METADATA_FOR_PACK)
            matcher.addURI(authority, "stickers/*", STICKERS)
            matcher.addURI(
                authority,
                "stickers_asset/*/*",
                STICKERS_ASSET
            )
            return matcher
        }
    }

    /**
     * Gates `query` only; `getType` and `openAssetFile` do not check it.
     */
    private var initialized = false

    override fun onCreate(): Boolean {
        val context = context ?: return false
        // Built from the package name, e.g. package "com.velvoza.sonidostickers" gives
        // "com.velvoza.sonidostickers.stickercontentprovider"; the matcher and MIME types below only
        // recognise URIs with this authority.
        authority = "${context.packageName}.stickercontentprovider"
        uriMatcher = buildUriMatcher(authority)

        // If `loadAll` throws, `onCreate` returns false and `initialized` stays false, so every
        // later `query` returns null.
        val success = try {
            StickerAssetsLoader.loadAll(context)
            initialized = true
            Log.d(TAG, "ContentProvider inicializado correctamente")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error al inicializar ContentProvider", e)
            false
        }
        return success
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        if (!initialized) {
            Log.e(TAG, "ContentProvider no inicializado")
            return null
        }

        return when (uriMatcher.match(uri)) {
            METADATA -> getMetadataCursor()
            METADATA_FOR_PACK -> getMetadataForPackCursor(uri)
            STICKERS -> getStickersCursor(uri)
            else -> {
                Log.e(TAG, "URI no reconocida: $uri")
                null
            }
        }
    }

    /**
     * Walks indices 0 until count. An index is skipped when it has no identifier or its pack has
     * no name, so the cursor can hold fewer rows than the count. A count of zero or less gives an
     * empty cursor.
     */
    private fun getMetadataCursor(): Cursor {
        val cursor = MatrixCursor(METADATA_COLUMNS)
        val packCount = NativeLib.getStickerPackCount()
        for (i in 0 until packCount) {
            val identifier = NativeLib.getStickerPackIdentifier(i) ?: continue
            val row = metadataRow(identifier) ?: continue
            cursor.addRow(row)
        }
        return cursor
    }

    private fun getMetadataForPackCursor(uri: Uri): Cursor {
        val cursor = MatrixCursor(METADATA_COLUMNS)
        // For ".../metadata/pack1" the identifier is "pack1". An unknown pack, where `metadataRow`
        // returns null, yields an empty cursor rather than null.
        val identifier = uri.lastPathSegment ?: return cursor
        val row = metadataRow(identifier) ?: return cursor
        cursor.addRow(row)
        return cursor
    }

    /**
     * Returns null when the pack has no name, and both callers then skip the pack. A missing
     * publisher or tray image becomes an empty string. The last two flags are written as the
     * strings "true" or "false".
     */
    private fun metadataRow(identifier: String): Array<String?>? {
        val name = NativeLib.getStickerPackName(identifier) ?: return null
        val publisher = NativeLib.getStickerPackPublisher(identifier) ?: ""
        val trayImage = NativeLib.getStickerPackTrayImage(identifier) ?: ""

        return arrayOf(
            identifier,
            name,
            publisher,
            trayImage,
            PLAY_STORE_LINK,
            IOS_APP_DOWNLOAD_LINK,
            PUBLISHER_EMAIL,
            PUBLISHER_WEBSITE,
            PRIVACY_POLICY_WEBSITE,
            LICENSE_AGREEMENT_WEBSITE,
            NativeLib.getStickerPackImageDataVersion(identifier),
            NativeLib.getStickerPackAvoidCache(identifier).toString(),
            NativeLib.isStickerPackAnimated(identifier).toString()
        )
    }

    /**
     * For ".../stickers/pack1" the identifier is "pack1". Stickers whose image file is null are
     * left out, and null emojis become an empty string.
     */
    private fun getStickersCursor(uri: Uri): Cursor {
        val cursor = MatrixCursor(STICKERS_COLUMNS)
        val identifier = uri.lastPathSegment ?: return cursor
        val stickerCount = NativeLib.getStickerCount(identifier)
        for (i in 0 until stickerCount) {
            val imageFile = NativeLib.getStickerImageFile(identifier, i) ?: continue
            val emojis = NativeLib.getStickerEmojis(identifier, i) ?: ""
            cursor.addRow(arrayOf(imageFile, emojis))
        }
        return cursor
    }

    /**
     * With authority "a.b.stickercontentprovider", a metadata list URI gets
     * "vnd.android.cursor.dir/vnd.a.b.stickercontentprovider.metadata".
     */
    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            METADATA -> "vnd.android.cursor.dir/vnd.$authority.metadata"
            METADATA_FOR_PACK -> "vnd.android.cursor.item/vnd.$authority.metadata"
            STICKERS -> "vnd.android.cursor.dir/vnd.$authority.stickers"
            STICKERS_ASSET -> "image/webp"
            else -> null
        }
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        // For "stickers_asset/pack1/a.webp" the path segments are ["stickers_asset", "pack1",
        // "a.webp"], so index 1 is the pack and index 2 is the file name.
        if (uriMatcher.match(uri) != STICKERS_ASSET) return null
        val pathSegments = uri.pathSegments
        if (pathSegments.size < 3) return null
        val packIdentifier = pathSegments[1]
        val fileName = pathSegments[2]

        // Los packs locales se sirven desde su directorio en LocalPackStore.
        if (NativeLib.isLocalPack(packIdentifier)) {
            // Local packs are read from their `LocalPackStore` directory; a null context returns
            // null.
            val packDir = LocalPackStore.packDir(context ?: return null, packIdentifier)
            val file = File(packDir, fileName)
            // A missing file is rejected and logged before the canonical-path check runs.
            if (!file.exists()) {
                Log.e(TAG, "Archivo local de sticker no encontrado: ${file.absolutePath}")
                return null
            }
            return try {
                // Rechaza nombres de archivo que salgan del directorio del pack
                if (!file.canonicalPath.startsWith(packDir.canonicalPath + File.separator)) return null
                // `canonicalPath` above can throw `IOException`, which the catch below turns into
                // null. The file is opened read-only, and the descriptor covers it from offset 0
                // to its full length.
                val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                AssetFileDescriptor(pfd, 0, file.length())
            } catch (e: IOException) {
                Log.e(TAG, "Error al abrir sticker local: ${file.absolutePath}", e)
                null
            }
        }

        // Non-local packs are read from app assets. `openFd` throws `FileNotFoundException` for
        // compressed assets; since that is an `IOException`, it is logged and null is returned.
        val assetPath = "stickers/$packIdentifier/$fileName"
        return try {
            context?.assets?.openFd(assetPath)
        } catch (e: IOException) {
            Log.e(TAG, "Error al abrir asset: $assetPath", e)
            null
        }
    }

    /**
     * The provider is read-only: insert, delete and update always throw
     * `UnsupportedOperationException`.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No soportado")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("No soportado")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("No soportado")
}
