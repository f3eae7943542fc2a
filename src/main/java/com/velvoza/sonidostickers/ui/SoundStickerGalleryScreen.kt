package com.velvoza.sonidostickers.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.velvoza.sonidostickers.HideNavWhile
import com.velvoza.sonidostickers.sound.AudioLibraryItem
import com.velvoza.sonidostickers.sound.ShareLinks
import com.velvoza.sonidostickers.sound.SoundFolder
import com.velvoza.sonidostickers.sound.SoundPackExporter
import com.velvoza.sonidostickers.sound.SoundStickerItem
import com.velvoza.sonidostickers.sound.SoundStickerStore
import com.velvoza.sonidostickers.sound.VoiceRecorder
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.ui.theme.PurpleCyanGradient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pestaña Sonidos: carpetas, stickers con sonido, packs creados y "Mis audios".
 * onEditSticker recibe la ruta absoluta del mp4; onUseAudio, la ruta del audio y su nombre.
 */
@Composable
fun SoundStickerGalleryScreen(
    isDarkMode: Boolean,
    onAddPack: (LocalPackStore.LocalPack) -> Unit = LocalPackIgnoringCallback,
    onEditSticker: (String) -> Unit,
    onUseAudio: (String, String) -> Unit = NoOpStringPairCallback,
    navHidden: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val folders = remember { mutableStateOf<List<SoundFolder>>(emptyList()) }
    val stickers = remember { mutableStateOf<List<SoundStickerItem>>(emptyList()) }
    val localPacks = remember { mutableStateOf<List<LocalPackStore.LocalPack>>(emptyList()) }
    val audios = remember { mutableStateOf<List<AudioLibraryItem>>(emptyList()) }
    val currentFolderId = remember { mutableStateOf<String?>(null) }
    val selectedItem = remember { mutableStateOf<SoundStickerItem?>(null) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val playingAudioId = remember { mutableStateOf<String?>(null) }
    var isRecordingAudio by remember { mutableStateOf(false) }
    var showNewFolder by remember { mutableStateOf(false) }
    var showEditFolder by remember { mutableStateOf(false) }
    var showDeleteFolder by remember { mutableStateOf(false) }
    var showAddAudio by remember { mutableStateOf(false) }
    var moveItem by remember { mutableStateOf<SoundStickerItem?>(null) }
    var editPack by remember { mutableStateOf<LocalPackStore.LocalPack?>(null) }
    var renameAudio by remember { mutableStateOf<AudioLibraryItem?>(null) }

    val audioPlayer = remember { MediaPlayer() }
    val audioRecorder = remember { VoiceRecorder(context) }
    DisposableEffect(Unit) {
        val stop = StopAudioAction(audioPlayer, playingAudioId)
        audioPlayer.setOnCompletionListener { playingAudioId.value = null }
        PlaybackHub.register(stop)
        DisposeAudioResources(stop, audioRecorder, audioPlayer)
    }
    LaunchedEffect(Unit) { reload(context, folders, stickers, localPacks, audios) }
    HideNavWhile(selectedItem.value != null, navHidden)
    LaunchedEffect(statusMessage.value) {
        statusMessage.value?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            statusMessage.value = null
        }
    }

    // Runs a job; its error message (or `done`) is shown as a toast.
    fun launchJob(done: String? = null, job: suspend () -> Unit) {
        scope.launch {
            runCatching { job() }
                .onSuccess { if (done != null) statusMessage.value = done }
                .onFailure { statusMessage.value = it.message ?: "No se pudo completar la acción" }
        }
    }
    suspend fun reloadAll() = reload(context, folders, stickers, localPacks, audios)
    fun showExport(result: SoundPackExporter.Result) {
        statusMessage.value = exportMessage(result)
    }

    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) launchJob("Audio añadido") {
            withContext(Dispatchers.IO) { importAudioFromUri(context, uri) }
            reloadAll()
        }
    }
    fun toggleRecording() {
        if (isRecordingAudio) {
            isRecordingAudio = false
            val file = audioRecorder.stop() ?: return
            launchJob("Grabación guardada en Mis audios") {
                withContext(Dispatchers.IO) { importRecordedAudio(context, file) }
                reloadAll()
            }
        } else {
            PlaybackHub.stopAll()
            if (audioRecorder.start() != null) isRecordingAudio = true
            else statusMessage.value = "No se pudo acceder al micrófono"
        }
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) toggleRecording() else statusMessage.value = "Necesito permiso de micrófono para grabar tu voz"
    }
    val playAudio: (AudioLibraryItem) -> Unit = { audio ->
        val wasPlaying = playingAudioId.value == audio.id
        PlaybackHub.stopAll()
        if (!wasPlaying) runCatching {
            audioPlayer.reset()
            audioPlayer.setDataSource(audio.file(context).absolutePath)
            audioPlayer.prepare()
            audioPlayer.start()
            playingAudioId.value = audio.id
        }.onFailure { statusMessage.value = "No se pudo reproducir el audio" }
    }
    val useAudio: (AudioLibraryItem) -> Unit = {
        PlaybackHub.stopAll()
        onUseAudio(it.file(context).absolutePath, it.displayName)
    }
    val deleteSticker: (SoundStickerItem) -> Unit = { item ->
        launchJob("Sticker eliminado") {
            withContext(Dispatchers.IO) { deleteSoundSticker(context, item) }
            reloadAll()
        }
    }

    val currentFolder = folders.value.find { it.id == currentFolderId.value }
    val visible = stickers.value.filter { it.folderId == currentFolder?.id }
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 130.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item(span = RootContentHeaderSpan) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    CompactHeader("Sonidos", "Tus carpetas, stickers con sonido y audios", Icons.Rounded.LibraryMusic, PurpleCyanGradient)
                    if (currentFolder == null) {
                        FolderSection(folders.value, stickers.value, isDarkMode, { showNewFolder = true }) {
                            setCurrentFolderId(currentFolderId, it.id)
                        }
                    } else {
                        FolderBar(
                            currentFolder, visible.size, isDarkMode,
                            onBack = { setCurrentFolderId(currentFolderId, null) },
                            onEdit = { showEditFolder = true },
                            onExport = {
                                launchJob { showExport(withContext(Dispatchers.IO) { exportZip(context, currentFolder, visible) }) }
                            },
                            onDelete = { showDeleteFolder = true }
                        )
                    }
                    SectionTitle(if (currentFolder == null) "Stickers con sonido" else "Stickers de la carpeta")
                    if (visible.isEmpty()) HintText("Aún no hay stickers aquí. Créalos en la pestaña Crear.")
                }
            }
            items(visible, key = RootContentStickerKey) { item ->
                SoundStickerCell(
                    item, isDarkMode,
                    onOpen = RootContentOpenSticker({ setSelectedItem(selectedItem, it) }, item),
                    onEdit = RootContentEditSticker(onEditSticker, item),
                    onDelete = RootContentDeleteSticker(deleteSticker, item)
                )
            }
            if (currentFolder == null) {
                item(span = RootContentPacksSpan) {
                    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("Packs creados")
                        if (localPacks.value.isEmpty()) HintText("Aún no has creado packs. Hazlo en Crear › Pack animado.")
                        localPacks.value.forEach { pack ->
                            LocalPackCard(
                                pack, isDarkMode, onAddPack,
                                onEdit = { editPack = pack },
                                onDelete = {
                                    launchJob { deletePackAndReload(context, pack, folders, stickers, localPacks, audios, statusMessage) }
                                },
                                onExport = {
                                    launchJob { showExport(withContext(Dispatchers.IO) { exportLocalPack(context, pack) }) }
                                }
                            )
                        }
                    }
                }
                item(span = RootContentAudioHeaderSpan) {
                    RecordingAudioItemContent(isRecordingAudio, { showAddAudio = true }, ::toggleRecording)
                }
                items(audios.value, key = RootContentAudioKey, span = RootContentAudioSpan) { audio ->
                    AudioLibraryRow(
                        audio, isDarkMode, playingAudioId.value == audio.id,
                        onPlay = RootContentPlayAudio(playAudio, audio),
                        onUse = RootContentUseAudio(useAudio, audio),
                        onRename = { renameAudio = audio },
                        onDelete = {
                            if (playingAudioId.value == audio.id) PlaybackHub.stopAll()
                            launchJob("Audio eliminado") {
                                withContext(Dispatchers.IO) { deleteAudio(context, audio) }
                                reloadAll()
                            }
                        }
                    )
                }
            }
        }

        selectedItem.value?.let { item ->
            SoundStickerPlayerOverlay(
                item, isDarkMode,
                onClose = { setSelectedItem(selectedItem, null) },
                onSend = { launchJob { processItemThenReload(context, item, folders, stickers, localPacks, audios) } },
                onCopy = {
                    launchJob("Guardado en la galería") { copyToGalleryThenReload(context, item, folders, stickers, localPacks, audios) }
                },
                onMove = { moveItem = item },
                onEdit = RootContentEditSticker(onEditSticker, item),
                onDelete = {
                    launchJob("Sticker eliminado") {
                        deleteStickerThenReload(context, item, folders, stickers, localPacks, audios, selectedItem)
                    }
                }
            )
        }
    }

    if (showNewFolder) FolderFormDialog("Nueva carpeta", "", "", { showNewFolder = false }) { name, author ->
        showNewFolder = false
        launchJob("Carpeta creada") {
            createFolderAndSelect(context, name, author, folders, stickers, localPacks, audios, currentFolderId)
        }
    }
    if (showEditFolder && currentFolder != null) {
        FolderFormDialog("Editar carpeta", currentFolder.name, currentFolder.author, { showEditFolder = false }) { name, author ->
            showEditFolder = false
            launchJob("Carpeta actualizada") {
                updateFolderJob(context, currentFolder, name, author, folders, stickers, localPacks, audios)
            }
        }
    }
    if (showDeleteFolder && currentFolder != null) {
        DeleteFolderDialog(currentFolder, visible.size, { showDeleteFolder = false }) { withStickers ->
            showDeleteFolder = false
            launchJob {
                deleteFolderAndReload(
                    context, currentFolder, withStickers, currentFolderId,
                    folders, stickers, localPacks, audios, statusMessage
                )
            }
        }
    }
    moveItem?.let { item ->
        MoveToFolderDialog(folders.value, item.folderId, { moveItem = null }) { target ->
            moveItem = null
            setSelectedItem(selectedItem, null)
            launchJob(if (target == null) "Sticker movido al inicio" else "Sticker movido a la carpeta") {
                moveStickerJob(context, item, target, folders, stickers, localPacks, audios)
            }
        }
    }
    editPack?.let { pack ->
        LocalPackFormDialog(pack.name, pack.publisher, { editPack = null }) { name, author ->
            editPack = null
            launchJob { updatePackJob(context, pack, name, author, folders, stickers, localPacks, audios, statusMessage) }
        }
    }
    if (showAddAudio) {
        AddAudioDialog(
            isDarkMode,
            onDismiss = { showAddAudio = false },
            onPickFile = {
                showAddAudio = false
                audioPicker.launch("audio/*")
            },
            onRecord = {
                showAddAudio = false
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) toggleRecording() else micPermission.launch(Manifest.permission.RECORD_AUDIO)
            },
            onUrl = { url ->
                showAddAudio = false
                launchJob("Audio añadido") {
                    withContext(Dispatchers.IO) { importAudioFromUrl(context, url) }
                    reloadAll()
                }
            }
        )
    }
    renameAudio?.let { audio ->
        RenameAudioDialog(audio.displayName, { renameAudio = null }) { name ->
            renameAudio = null
            launchJob("Audio renombrado") {
                withContext(Dispatchers.IO) { renameAudioItem(context, audio, name) }
                reloadAll()
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Black)

@Composable
internal fun HintText(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

/** Reads folders, stickers, created packs and library audios again into the screen's states. */
internal suspend fun reload(
    context: Context,
    folders: MutableState<List<SoundFolder>>,
    stickers: MutableState<List<SoundStickerItem>>,
    localPacks: MutableState<List<LocalPackStore.LocalPack>>,
    audios: MutableState<List<AudioLibraryItem>>,
) {
    folders.value = withContext(Dispatchers.IO) { SoundStickerStore.listFolders(context) }
    stickers.value = withContext(Dispatchers.IO) { SoundStickerStore.list(context) }
    localPacks.value = withContext(Dispatchers.IO) { LocalPackStore.list(context) }
    audios.value = withContext(Dispatchers.IO) { refreshAudios(context) }
}

internal fun setCurrentFolderId(state: MutableState<String?>, id: String?) {
    state.value = id
}

internal fun setSelectedItem(state: MutableState<SoundStickerItem?>, item: SoundStickerItem?) {
    state.value = item
}

/** Copies the sticker's mp4 to the gallery; throws when the gallery refuses it. */
internal fun copyStickerToGallery(context: Context, item: SoundStickerItem): Uri =
    SoundStickerStore.saveToGallery(context, item.file, item.displayName.removeSuffix(".mp4"))
        ?: error("No se pudo guardar en la galería")

/** Sends the sticker to WhatsApp, with a gallery copy when the gallery takes it. */
internal suspend fun processItemInBackground(context: Context, item: SoundStickerItem) {
    val inGallery = runCatching { copyStickerToGallery(context, item) }.isSuccess
    withContext(Dispatchers.Main) {
        ShareLinks.sendToWhatsAppSticker(context, item.file, item.displayName.removeSuffix(".mp4"), inGallery)
    }
}
