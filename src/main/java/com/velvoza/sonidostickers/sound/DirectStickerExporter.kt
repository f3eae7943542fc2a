package com.velvoza.sonidostickers.sound

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Converts a sticker + audio pair into an animated MP4 in the background and sends it to WhatsApp.
 *
 * Each output gets a unique, timestamp-based file name.
 */
class DirectStickerExporter(private val context: Context) {

    /**
     * SupervisorJob keeps one failed export from cancelling the scope, and Main lets the Compose
     * state below be written directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var isExporting by mutableStateOf(false)
        private set
    var progress by mutableStateOf(0f)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    fun exportAndSend(
        webpUrl: String,
        soundUrl: String,
        displayName: String,
        onSuccess: () -> Unit = {}
    ) {
        // Ignores a new request while an export is running; the flag is set before the launch, so
        // a second tap before the coroutine starts is ignored too.
        if (isExporting) return
        isExporting = true
        scope.launch {
            progress = 0f
            errorMessage = null
            var decoded: DecodedAudio? = null
            val output = File(context.cacheDir, "direct_sticker_${System.currentTimeMillis()}.mp4")
            try {
                progress = 0.05f
                val media = withContext(Dispatchers.IO) {
                    StickerMedia.decodeStickerFromUrl(context, webpUrl)
                }
                progress = 0.3f
                val audio = withContext(Dispatchers.IO) {
                    StickerMedia.decodeAudioFromUrl(context, soundUrl, displayName)
                }
                decoded = audio

                // Animated stickers are limited to 5 s of audio, static ones to 10 s.
                val isAnimated = media.frames.size > 1
                val windowMs = if (isAnimated) 5_000 else 10_000
                // Clamps to the window, e.g. 12,000 ms of audio on an animated sticker gives 5,000
                // ms, and 7,000 ms on a static one stays 7,000.
                val durationMs = audio.durationMs.coerceAtMost(windowMs.toLong())
                val pcm = withContext(Dispatchers.IO) {
                    StickerMedia.readPcmWindow(audio, 0L, durationMs)
                }
                if (pcm.isEmpty()) error("El audio del sticker está vacío")
                progress = 0.45f

                withContext(Dispatchers.IO) {
                    // Maps encoder progress 0..1 onto 0.45..0.87, so v = 0.5 shows 0.66.
                    Mp4StickerEncoder.encode(
                        media,
                        pcm,
                        0,
                        output,
                        { v -> progress = 0.45f + v * 0.42f }
                    )
                }
                progress = 0.9f

                // Shadows the parameter, so the stored name is timestamp-based and ignores the
                // caller's displayName.
                val displayName = "StickerPRO_${System.currentTimeMillis()}"
                // Persist the same MP4 in the app's private storage and in the system gallery.
                val saved = withContext(Dispatchers.IO) {
                    SoundStickerStore.save(context, output, "$displayName.mp4", durationMs, null)
                }
                val galleryUri = withContext(Dispatchers.IO) {
                    // A gallery failure is tolerated, and a null URI tells the share step there is
                    // no gallery copy.
                    runCatching { SoundStickerStore.saveToGallery(context, output, displayName) }.getOrNull()
                }
                output.delete()
                progress = 1f

                ShareLinks.sendToWhatsAppSticker(context, saved.file, displayName, galleryUri != null)
                onSuccess()
            } catch (t: Throwable) {
                // A partly written MP4 doesn't stay in the cache.
                output.delete()
                errorMessage = t.message ?: "No se pudo guardar el sticker"
            } finally {
                // decoded is set only after decoding succeeds, so release runs on success and
                // failure alike.
                decoded?.release()
                isExporting = false
            }
        }
    }

    fun clearError() {
        errorMessage = null
    }

    fun dispose() {
        // After this, the exporter can't start new exports.
        scope.cancel()
    }
}
