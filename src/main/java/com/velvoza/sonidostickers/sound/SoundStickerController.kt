/*
 * Holds the Compose-observable state of a sound-sticker editor and drives its work: loading a
 * sticker from an image, video, URL or file, loading audio from a picker, URL, library file or
 * voice recording, trimming it, previewing it, and then either exporting one MP4 or saving a pack
 * of drafts. Each loader launches on a main-thread scope, decodes on Dispatchers.IO and writes the
 * results back into the state fields, reporting failures through errorMessage. Every newly loaded
 * audio passes through applyAudio, which stops playback, resets the trim and releases the audio it
 * replaces. Export and pack saving share isExporting and progress, and isExporting feeds both
 * canExport and canSavePack. dispose cancels the scope, after which launched work no longer runs.
 */
package com.velvoza.sonidostickers.sound

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.sticker.StickerBackgroundMode
import com.velvoza.sonidostickers.sticker.StickerPackBuilder
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns a coroutine scope, an AudioPreviewPlayer and a VoiceRecorder for its whole life; context is
 * internal so that the helper functions handed this controller can use it.
 */
class SoundStickerController(internal val context: Context) {
    /**
     * SupervisorJob keeps one failed or cancelled child from cancelling the others, and
     * Dispatchers.Main brings every state write after a withContext block back to the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val player = AudioPreviewPlayer()
    private val voiceRecorder = VoiceRecorder(context)

    /**
     * stickerSource, stickerLabel and stickerPreviewModel describe the sticker in the editor; they
     * are set together on a successful load and cleared together by addCurrentToPack and by a
     * successful savePack.
     */
    var stickerSource by mutableStateOf<StickerSource?>(null)
        private set
    var stickerLabel by mutableStateOf<String?>(null)
        private set
    /**
     * Holds whatever the preview shows: the picked Uri, the URL string, or the source's first
     * frame for videos and sound-sticker files.
     */
    var stickerPreviewModel by mutableStateOf<Any?>(null)
        private set

    /** Pack being assembled: stickers added before saving the whole pack. */
    class Draft(val source: StickerSource, val label: String)
    /**
     * Replaced with a new list on every change rather than mutated, so the state object sees each
     * edit.
     */
    var drafts by mutableStateOf<List<Draft>>(emptyList())
        private set
    /**
     * packName and author are trimmed in savePack, and blank values fall back to defaults there.
     */
    var packName by mutableStateOf("")
    var author by mutableStateOf("@AutorDemo")
    var category by mutableStateOf("Sin categoría")
    var packBackgroundMode by mutableStateOf(StickerBackgroundMode.ORIGINAL)
    var folderId by mutableStateOf<String?>(null)

    /**
     * Counts the editor sticker too, because savePack adds it to the drafts; for example, two
     * drafts plus a loaded sticker give 3.
     */
    val packStickerCount get() = drafts.size + if (stickerSource != null) 1 else 0
    /**
     * Also false while an export or a save is running, since isExporting is shared by both.
     */
    val canSavePack get() = packStickerCount in StickerPackBuilder.MIN_STICKER_COUNT..StickerPackBuilder.MAX_STICKER_COUNT && !isExporting
    var audio by mutableStateOf<DecodedAudio?>(null)
        private set
    var audioLabel by mutableStateOf<String?>(null)
        private set
    /** True when the selected video carries its own audio track. The video's sound is applied
     * first, but it can always be replaced by another audio source. */
    var videoHasOwnAudio by mutableStateOf(false)
        private set
    /**
     * True only while the current audio came from the video's own track; applyAudio resets it, so
     * pickVideo sets it afterwards.
     */
    var audioFromVideo by mutableStateOf(false)
        private set
    /**
     * User-chosen limit; the effective limit is the smaller of this and soundMaxDurationMs.
     */
    var maxDurationMs by mutableStateOf(10_000)
        private set
    /**
     * Start of the selected audio window, kept within 0..maxStartMs by setTrimStart and
     * setMaxDuration and reset to 0 whenever the audio changes.
     */
    var trimStartMs by mutableStateOf(0L)
        private set
    /**
     * Set only through applyBackground; the values in backgroundOptions are opaque ARGB colour
     * ints.
     */
    var background by mutableStateOf(0)
        private set
    /** Colours offered for the MP4's background, which has no alpha. */
    val backgroundOptions = listOf(
        "Blanco" to Color.WHITE, "Negro" to Color.BLACK, "Verde" to 0xFF00C853.toInt(),
        "Rosa" to 0xFFFF4FA3.toInt(), "Azul" to 0xFF2979FF.toInt(),
    )
    var isDecodingAudio by mutableStateOf(false)
        private set
    var isRecordingVoice by mutableStateOf(false)
        private set
    var isExporting by mutableStateOf(false)
        private set
    /**
     * Written here by savePack and export, and internal so that other code in the module may write
     * it too.
     */
    var progress by mutableStateOf(0f)
        internal set
    var errorMessage by mutableStateOf<String?>(null)
    /**
     * Holds the gallery Uri from the last export, or a file Uri of the stored copy when none was
     * produced.
     */
    var exportedUri by mutableStateOf<Uri?>(null)
        private set
    /** The last exported sound sticker. */
    var lastExport by mutableStateOf<SoundStickerItem?>(null)
        private set
    var savedPack by mutableStateOf<LocalPackStore.LocalPack?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        internal set

    /**
     * Latest trim start that still fits a full window: with 25,000 ms of audio and a static
     * sticker it is 15,000, and audio shorter than the window gives 0.
     */
    val maxStartMs: Long
        get() = max(0L, (audio?.durationMs ?: 0L) - effectiveMaxDurationMs)
    /** Animated stickers (more than one frame) allow a shorter sound than static ones. */
    val soundMaxDurationMs: Int
        get() = if ((stickerSource?.frames?.size ?: 1) > 1) 5_000 else 10_000
    /**
     * For example, a user limit of 8,000 ms on an animated sticker gives 5,000.
     */
    private val effectiveMaxDurationMs: Int
        get() = min(maxDurationMs, soundMaxDurationMs)
    /**
     * Length actually played and exported: the window, cut short by the end of the audio. With
     * 25,000 ms of audio, a 5,000 ms window and a trim start of 22,000 it is 3,000; a start past
     * the end gives 0.
     */
    val selectionMs: Long
        get() = min(effectiveMaxDurationMs.toLong(), ((audio?.durationMs ?: 0L) - trimStartMs).coerceAtLeast(0L))
    /**
     * Requires a sticker, audio, at least 100 ms selected, and no export or pack save in progress.
     */
    val canExport: Boolean
        get() = stickerSource != null && audio != null && selectionMs >= 100L && !isExporting

    /**
     * Loads a still image as the editor sticker and keeps the current audio; state is written only
     * after the decode succeeds, so on failure the previous sticker stays.
     */
    fun pickSticker(uri: Uri, label: String) {
        scope.launch {
            errorMessage = null
            savedPack = null
            exportedUri = null
            // Reset the video-audio flags.
            videoHasOwnAudio = false
            audioFromVideo = false
            runCatching {
                val source = withContext(Dispatchers.IO) { pickedSticker(this@SoundStickerController, uri) }
                stickerSource = source
                stickerPreviewModel = uri
                stickerLabel = label
            }.onFailure { errorMessage = it.message ?: "No se pudo procesar la imagen" }
        }
    }

    /**
     * Loads a video as an animated sticker. When the video has its own audio track, that audio
     * is decoded and applied; the user can still replace it with another audio source.
     */
    fun pickVideo(uri: Uri, label: String) {
        scope.launch {
            errorMessage = null
            savedPack = null
            exportedUri = null
            videoHasOwnAudio = false
            audioFromVideo = false
            runCatching {
                // The sticker is committed before the audio-track check, so it stays loaded even
                // if that check throws; in that case the error is shown anyway.
                val source = withContext(Dispatchers.IO) { decodeVideoSource(uri) }
                stickerSource = source
                stickerPreviewModel = source.firstFrame
                stickerLabel = label
                val hasOwnAudio = withContext(Dispatchers.IO) { hasVideoAudioTrack(uri) }
                videoHasOwnAudio = hasOwnAudio
                // return@launch works from inside runCatching because it is inline; a video
                // without audio keeps whatever audio was loaded before.
                if (!hasOwnAudio) return@launch
            }.onFailure {
                errorMessage = it.message ?: "No se pudo procesar el video"
                return@launch
            }
            // Best-effort: the sticker itself is already loaded, so a failed audio decode must
            // not surface as an error. The user can always add their own audio instead.
            runCatching {
                // runCatching has no onFailure here, so a failure leaves the audio and the flags
                // as they were; audioFromVideo is set after applyAudio because applyAudio clears
                // it.
                val decoded = withContext(Dispatchers.IO) { decodeVideoAudio(uri) }
                applyAudio(decoded)
                audioLabel = "Audio del video"
                audioFromVideo = true
            }
        }
    }

    /** Loads a sticker from the given URL. */
    fun loadStickerFromUrl(url: String, label: String = "Sticker seleccionado") {
        scope.launch {
            errorMessage = null
            savedPack = null
            exportedUri = null
            videoHasOwnAudio = false
            audioFromVideo = false
            runCatching {
                val source = withContext(Dispatchers.IO) { urlStickerSource(this@SoundStickerController, url) }
                stickerSource = source
                // Unlike pickVideo, the preview model here is the URL string itself.
                stickerPreviewModel = url
                stickerLabel = label
            }.onFailure { errorMessage = it.message ?: "No se pudo cargar el sticker" }
        }
    }

    /** Loads one sound sticker from a file together with its decoded audio. */
    fun loadSoundStickerFromFile(path: String, label: String = "Sticker con sonido") {
        scope.launch {
            errorMessage = null
            savedPack = null
            exportedUri = null
            runCatching {
                val file = File(path)
                // The sticker and its audio are both decoded before any state is written, so a
                // failure in either leaves the editor unchanged.
                val source = withContext(Dispatchers.IO) { fileStickerSource(this@SoundStickerController, file) }
                val decoded = withContext(Dispatchers.IO) { decodeFileAudio(this@SoundStickerController, file) }
                stickerSource = source
                stickerPreviewModel = source.firstFrame
                stickerLabel = label
                // The audio comes from the file and not from a video track, so videoHasOwnAudio is
                // cleared; applyAudio clears audioFromVideo.
                videoHasOwnAudio = false
                applyAudio(decoded)
            }.onFailure { errorMessage = it.message ?: "No se pudo abrir el sticker con sonido" }
        }
    }

    /** Adds the sticker loaded in the editor to the draft pack and clears the editor. */
    fun addCurrentToPack() {
        // Does nothing when no sticker is loaded; the current audio stays for the next sticker.
        val source = stickerSource ?: return
        drafts = drafts + Draft(source, stickerLabel ?: "Sticker")
        stickerSource = null
        stickerLabel = null
        stickerPreviewModel = null
        errorMessage = null
    }

    fun removeDraft(index: Int) {
        // An out-of-range index leaves the entries unchanged, but a copy of the list is still
        // assigned.
        drafts = drafts.toMutableList().also { if (index in it.indices) it.removeAt(index) }
    }

    /** Decodes an audio file picked by the user. */
    fun pickAudio(uri: Uri) {
        scope.launch {
            isDecodingAudio = true
            errorMessage = null
            exportedUri = null
            runCatching {
                // The provider's display name is used as the label when it has one.
                val name = queryDisplayName(uri) ?: "Audio seleccionado"
                val decoded = withContext(Dispatchers.IO) { decodePickedAudio(this@SoundStickerController, uri, name) }
                applyAudio(decoded)
            }.onFailure {
                errorMessage = it.message ?: "No se pudo procesar el audio"
            }.also {
                // also runs after both success and failure, so the decoding flag is always reset.
                isDecodingAudio = false
            }
        }
    }

    fun loadAudioFromUrl(url: String) {
        // Blank input is rejected at once, without launching a coroutine.
        val cleanUrl = url.trim()
        if (cleanUrl.isEmpty()) {
            errorMessage = "Introduce una URL de audio válida"
            return
        }
        scope.launch {
            isDecodingAudio = true
            errorMessage = null
            exportedUri = null
            runCatching {
                // The label is the last path segment without its query: a URL ending in
                // /song.mp3?x=1 gives song.mp3, and a URL ending in a slash falls back to the
                // default.
                val name = cleanUrl.substringAfterLast('/').substringBefore('?')
                    .takeIf { it.isNotBlank() } ?: "Audio desde URL"
                val decoded = withContext(Dispatchers.IO) { decodeUrlAudio(this@SoundStickerController, cleanUrl, name) }
                applyAudio(decoded)
            }.onFailure {
                errorMessage = it.message ?: "No se pudo descargar el audio"
            }.also {
                isDecodingAudio = false
            }
        }
    }

    /** Loads a previously saved local audio file. */
    fun loadAudioFromLibrary(path: String, name: String) {
        // The existence check runs on the calling thread before launching, so a missing file
        // reports an error without touching isDecodingAudio.
        val file = File(path)
        if (!file.exists()) {
            errorMessage = "Ese audio ya no está disponible"
            return
        }
        scope.launch {
            isDecodingAudio = true
            errorMessage = null
            exportedUri = null
            runCatching {
                val decoded = withContext(Dispatchers.IO) { decodeLibraryAudio(this@SoundStickerController, file, name) }
                applyAudio(decoded)
            }.onFailure {
                errorMessage = it.message ?: "No se pudo cargar el audio"
            }.also {
                isDecodingAudio = false
            }
        }
    }

    /**
     * Stops preview playback first; a null from VoiceRecorder.start counts as a failure, and the
     * return value tells the caller whether recording began.
     */
    fun startVoiceRecording(): Boolean {
        errorMessage = null
        stopPlayback()
        val started = voiceRecorder.start() != null
        if (!started) errorMessage = "No se pudo iniciar la grabación de voz"
        isRecordingVoice = started
        return started
    }

    fun stopVoiceRecording() {
        // isRecordingVoice is cleared even when stop yields no recording.
        val recording = voiceRecorder.stop()
        isRecordingVoice = false
        if (recording == null) {
            errorMessage = "No se pudo capturar tu voz"
            return
        }
        scope.launch {
            isDecodingAudio = true
            errorMessage = null
            exportedUri = null
            runCatching {
                val decoded = withContext(Dispatchers.IO) { decodeVoiceRecording(recording) }
                applyAudio(decoded)
            }.onFailure {
                errorMessage = it.message ?: "No se pudo procesar tu voz"
            }.also {
                isDecodingAudio = false
                // The recording is deleted after decoding whether or not decoding succeeded, so
                // decodeVoiceRecording is done with it by then.
                recording.delete()
            }
        }
    }

    /**
     * Shared path for every newly loaded audio: it stops playback, resets the trim to the start
     * and clears audioFromVideo, so callers that want that flag set must set it afterwards.
     */
    private fun applyAudio(decoded: DecodedAudio) {
        stopPlayback()
        val previous = audio
        audio = decoded
        audioLabel = decoded.displayName
        audioFromVideo = false
        trimStartMs = 0L
        // The previous audio is released only after the state points at the new one, and not at
        // all when both refer to the same file.
        if (previous != null && previous.file != decoded.file) previous.release()
    }

    /**
     * Like applyAudio but leaves no audio, and also clears exportedUri.
     */
    fun clearAudio() {
        stopPlayback()
        val previous = audio
        audio = null
        audioLabel = null
        audioFromVideo = false
        trimStartMs = 0L
        exportedUri = null
        previous?.release()
    }

    fun setMaxDuration(ms: Int) {
        maxDurationMs = ms
        // Re-clamps the trim because maxStartMs depends on the limit: on a static sticker with
        // 12,000 ms of audio and a start of 7,000, raising the limit from 5,000 to 10,000 moves
        // the start to 2,000.
        trimStartMs = trimStartMs.coerceIn(0L, maxStartMs)
    }

    fun setTrimStart(ms: Long) {
        trimStartMs = ms.coerceIn(0L, maxStartMs)
    }

    fun applyBackground(color: Int) {
        background = color
    }

    /**
     * A second call while playing stops playback. Start and end are captured before launching, so
     * a later trim change doesn't affect this playback.
     */
    fun togglePlayback() {
        val selected = audio ?: return
        if (isPlaying) {
            stopPlayback()
            return
        }
        val startMs = trimStartMs
        val endMs = startMs + selectionMs
        scope.launch {
            val pcm = withContext(Dispatchers.IO) { readPcm(selected, startMs, endMs) }
            // An empty read plays nothing and leaves isPlaying false.
            if (pcm.isEmpty()) return@launch
            isPlaying = true
            // The lambda passed to play clears isPlaying when the player calls it.
            player.play(pcm, selected.sampleRate) { isPlaying = false }
        }
    }

    /**
     * Called before recording, on every audio change, and before exporting or saving, so that
     * preview playback stops before those steps.
     */
    fun stopPlayback() {
        player.stop()
        isPlaying = false
    }

    /**
     * Builds a pack from every sticker — the one loaded in the editor plus all the drafts —
     * and saves it to the local pack store.
     */
    fun savePack() {
        // Snapshot of the drafts plus the editor sticker, taken before launching; the size checks
        // below run against it.
        val all = drafts.toMutableList()
        stickerSource?.let { all.add(Draft(it, stickerLabel ?: "Sticker")) }
        // WhatsApp only accepts packs of 3 to 30 stickers.
        if (all.size < StickerPackBuilder.MIN_STICKER_COUNT) {
            // missing is how many more stickers are needed to reach the minimum.
            val missing = StickerPackBuilder.MIN_STICKER_COUNT - all.size
            errorMessage = "WhatsApp pide entre 3 y 30 stickers por pack. Llevas ${all.size}: " +
                "añade $missing más para poder guardarlo."
            return
        }
        if (all.size > StickerPackBuilder.MAX_STICKER_COUNT) {
            errorMessage = "WhatsApp permite como máximo 30 stickers por pack. " +
                "Quita ${all.size - StickerPackBuilder.MAX_STICKER_COUNT} para poder guardarlo."
            return
        }
        scope.launch {
            stopPlayback()
            isExporting = true
            errorMessage = null
            savedPack = null
            exportedUri = null
            lastExport = null
            progress = 0f
            runCatching {
                val name = packName.trim().ifBlank { "Mi pack de stickers" }
                val pub = author.trim().ifBlank { "@AutorDemo" }
                val packId = ShareLinks.newId("local_")
                progress = 0.1f
                // progress moves through fixed points, 0.1, 0.7 and 1, around the build and store
                // steps rather than measuring the work done.
                val built = withContext(Dispatchers.IO) { buildStickerPack(all, pub) }
                progress = 0.7f
                val entries = built.stickers.map { LocalPackStore.StickerEntry(it.webp, it.emojis) }
                val pack = withContext(Dispatchers.IO) {
                    saveLocalPack(packId, name, pub, built, entries)
                }
                withContext(Dispatchers.IO) { loadStickerAssets() }
                progress = 1f
                savedPack = pack
                // Drafts and the editor sticker are cleared only on success, so a failed save
                // keeps them for another try; the audio is left as it is.
                drafts = emptyList()
                stickerSource = null
                stickerLabel = null
                stickerPreviewModel = null
            }.onFailure {
                errorMessage = it.message ?: "No se pudo guardar el pack"
            }
            // Reset outside runCatching, so it runs after success and failure alike.
            isExporting = false
        }
    }

    /**
     * The editor sticker and the audio are captured up front, so the coroutine uses them even if
     * the user changes either one meanwhile.
     */
    fun export() {
        val source = stickerSource ?: return
        val selected = audio ?: return
        // Also rejects a selection under 100 ms and a second export while one is running; the flag
        // is set before the launch, so a second tap before the coroutine starts is rejected too.
        if (!canExport) return
        isExporting = true
        scope.launch {
            stopPlayback()
            errorMessage = null
            exportedUri = null
            lastExport = null
            progress = 0f
            // The timestamp keeps successive exports from sharing a cache file name.
            val temp = File(context.cacheDir, "sound_sticker_${System.currentTimeMillis()}.mp4")
            runCatching {
                val startMs = trimStartMs
                val endMs = startMs + selectionMs
                val pcm = withContext(Dispatchers.IO) { readPcm(selected, startMs, endMs) }
                // An empty read is turned into an error so that it goes through the same onFailure
                // path, which also deletes the temp file.
                if (pcm.isEmpty()) throw IllegalStateException("El fragmento de audio está vacío")
                withContext(Dispatchers.IO) { encodeStickerVideo(source, pcm, this@SoundStickerController, temp) }
                val fileName = "StickerPRO_${System.currentTimeMillis()}.mp4"
                val item = withContext(Dispatchers.IO) { saveStoredSound(this@SoundStickerController, temp, fileName) }
                val uri = withContext(Dispatchers.IO) { saveToGalleryOrNull(this@SoundStickerController, temp, fileName) }
                // Deleted only after both saveStoredSound and saveToGalleryOrNull have used it.
                temp.delete()
                // Falls back to the stored file when no shareable URI was produced.
                exportedUri = uri ?: Uri.fromFile(item.file)
                lastExport = item
            }.onFailure {
                // A partly written video doesn't stay in the cache.
                temp.delete()
                errorMessage = it.message ?: "No se pudo generar el sticker con sonido"
            }
            isExporting = false
        }
    }

    /**
     * Any exception, a missing column or an empty cursor gives null, and use closes the cursor.
     */
    private fun queryDisplayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && it.moveToFirst()) it.getString(index) else null
        }
    }.getOrNull()

    /**
     * Stops playback and releases the recorder and the current audio, then cancels the scope,
     * which also cancels any decode or export in progress; later launches on this scope don't run
     * their bodies.
     */
    fun dispose() {
        stopPlayback()
        voiceRecorder.release()
        audio?.release()
        audio = null
        scope.cancel()
    }

    companion object {
        /** Categories offered for a pack. */
        val CATEGORIES = listOf(
            "Sin categoría", "Random", "Amor", "Populares", "Hot", "Nuevos", "Tendencias",
        )
    }
}
