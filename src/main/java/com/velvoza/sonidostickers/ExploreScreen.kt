package com.velvoza.sonidostickers

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.velvoza.sonidostickers.cache.MediaCache
import com.velvoza.sonidostickers.favorites.FavoritesStore
import com.velvoza.sonidostickers.net.AudioCategory
import com.velvoza.sonidostickers.net.AudioSticker
import com.velvoza.sonidostickers.net.AudioStickerPage
import com.velvoza.sonidostickers.net.AudioStickersClient
import com.velvoza.sonidostickers.settings.AppSettings
import com.velvoza.sonidostickers.sound.DirectStickerExporter
import com.velvoza.sonidostickers.ui.CompactHeader
import com.velvoza.sonidostickers.ui.GlassCard
import com.velvoza.sonidostickers.ui.OutlineActionButton
import com.velvoza.sonidostickers.ui.PillChip
import com.velvoza.sonidostickers.ui.PlaybackHub
import com.velvoza.sonidostickers.ui.StickerPreviewOverlay
import com.velvoza.sonidostickers.ui.pressable
import com.velvoza.sonidostickers.ui.theme.FuchsiaAccent
import com.velvoza.sonidostickers.ui.theme.PurpleCyanGradient
import com.velvoza.sonidostickers.ui.theme.PurplePrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Valor de `selectedCategory` que muestra los favoritos en lugar de una categoría. */
internal const val FAVORITES = "__favorites__"

/** Nombre legible de una categoría del servidor. */
internal fun prettyCategory(slug: String): String = when (slug) {
    "musica" -> "Música"
    "futbol" -> "Fútbol"
    "peliculas-y-series" -> "Películas y series"
    "bebes" -> "Bebés"
    "itati" -> "Itatí"
    else -> slug.replace('-', ' ').replaceFirstChar { it.uppercase() }
}

/**
 * Carga una página de stickers (o los favoritos) en segundo plano. `reset` empieza de cero y deja
 * sin efecto cualquier carga anterior; si no, pide la página siguiente al cursor.
 */
internal fun exploreScreenLoadPage(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    requestGen: MutableIntState,
    selectedCategory: MutableState<String?>,
    error: MutableState<String?>,
    cursor: MutableState<String?>,
    stickers: MutableState<List<AudioSticker>>,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    cacheEnabled: MutableState<Boolean>,
    context: Context,
    cacheTick: MutableIntState,
    reset: Boolean,
) {
    if (reset) {
        requestGen.intValue++
        cursor.value = null
        stickers.value = emptyList()
        total.intValue = 0
        hasMore.value = true
        error.value = null
    } else if (loading.value || !hasMore.value) return
    val gen = requestGen.intValue
    val category = selectedCategory.value
    val from = cursor.value
    loading.value = true
    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                if (category == FAVORITES) AudioStickerPage(null, false, loadFavorites(context))
                else AudioStickersClient.stickers(from, category)
            }
        }
        // Una carga más nueva ya ha tomado el relevo.
        if (gen != requestGen.intValue) return@launch
        loading.value = false
        val page = result.getOrElse {
            error.value = "No se pudieron cargar los stickers"
            hasMore.value = false
            return@launch
        }
        stickers.value = (stickers.value + page.stickers).distinctBy { it.token }
        total.intValue = stickers.value.size
        cursor.value = page.next
        hasMore.value = page.hasMore && page.next != null
        if (cacheEnabled.value) {
            withContext(Dispatchers.IO) { page.stickers.forEach { MediaCache.cacheSticker(context, it) } }
            cacheTick.intValue++
        }
    }
}

/** Marca o desmarca un favorito; en la vista de favoritos lo quita de la lista. */
internal fun exploreScreenToggleFavorite(
    context: Context,
    favoriteTokens: MutableState<Set<String>>,
    selectedCategory: MutableState<String?>,
    stickers: MutableState<List<AudioSticker>>,
    total: MutableIntState,
    sticker: AudioSticker,
) {
    val nowFavorite = FavoritesStore.toggle(context, sticker)
    favoriteTokens.value = loadFavoriteTokens(context)
    if (!nowFavorite && selectedCategory.value == FAVORITES) {
        stickers.value = stickers.value.filter { it.token != sticker.token }
        total.intValue = stickers.value.size
    }
}

/** Reproduce el sonido del sticker (caché si está activa) o lo para si ya sonaba. */
internal fun exploreScreenToggleStickerAudio(
    activeAudioToken: MutableState<String?>,
    previewPlaying: MutableState<Boolean>,
    previewPlayer: MediaPlayer,
    context: Context,
    cacheEnabled: MutableState<Boolean>,
    previewMuted: MutableState<Boolean>,
    sticker: AudioSticker,
) {
    if (activeAudioToken.value == sticker.token && previewPlaying.value) {
        stopPreviewPlayback(previewPlayer, previewPlaying, activeAudioToken)
        return
    }
    // Solo un sonido a la vez en toda la app.
    PlaybackHub.stopAll()
    stopPreviewPlayback(previewPlayer, previewPlaying, activeAudioToken)
    val source = (if (cacheEnabled.value) MediaCache.cachedSound(context, sticker.token) else null)
        ?: AudioStickersClient.soundUrl(sticker.token)
    activeAudioToken.value = sticker.token
    previewPlaying.value = true
    runCatching {
        val volume = if (previewMuted.value) 0f else 1f
        previewPlayer.setDataSource(source)
        previewPlayer.setVolume(volume, volume)
        previewPlayer.setOnPreparedListener { if (activeAudioToken.value == sticker.token) it.start() }
        previewPlayer.setOnCompletionListener { previewPlaying.value = false }
        previewPlayer.setOnErrorListener { _, _, _ -> previewPlaying.value = false; true }
        previewPlayer.prepareAsync()
    }.onFailure { stopPreviewPlayback(previewPlayer, previewPlaying, activeAudioToken) }
}

internal fun stopPreviewPlayback(
    previewPlayer: MediaPlayer,
    previewPlaying: MutableState<Boolean>,
    activeAudioToken: MutableState<String?>,
) {
    runCatching {
        if (previewPlayer.isPlaying) previewPlayer.stop()
        previewPlayer.reset()
    }
    previewPlaying.value = false
    activeAudioToken.value = null
}

/**
 * Pestaña Explorar: categorías, rejilla paginada de stickers con sonido, favoritos, caché y la
 * vista previa a pantalla completa. `onUseSticker` recibe (webp, sonido) para abrir Crear.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun ExploreScreen(isDarkMode: Boolean, onUseSticker: (String, String?) -> Unit, onCreateClick: () -> Unit, navHidden: MutableState<Boolean>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedCategory = remember { SelectedCategoryInitializer() }
    val categories = remember { mutableStateOf(emptyList<AudioCategory>()) }
    val stickers = remember { mutableStateOf(emptyList<AudioSticker>()) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val total = remember { mutableIntStateOf(0) }
    val requestGen = remember { mutableIntStateOf(0) }
    val cacheTick = remember { mutableIntStateOf(0) }
    val cacheEnabled = remember { mutableStateOf(AppSettings.isCacheEnabled(context)) }
    val favoriteTokens = remember { mutableStateOf(loadFavoriteTokens(context)) }
    val activeAudioToken = remember { mutableStateOf<String?>(null) }
    val previewPlaying = remember { mutableStateOf(false) }
    val previewMuted = remember { mutableStateOf(false) }
    val previewSticker = remember { mutableStateOf<AudioSticker?>(null) }
    val previewPlayer = remember { MediaPlayer() }
    val exporter = remember { DirectStickerExporter(context) }
    val stopPreview = remember { StopPreviewLambda(previewPlayer, previewPlaying, activeAudioToken) }
    val gridState = rememberLazyGridState()
    val initialPage = remember {
        ExploreLoadInitialPage(scope, loading, requestGen, selectedCategory, error, cursor, stickers, total, hasMore, cacheEnabled, context, cacheTick)
    }
    val refreshCategories: suspend () -> Unit = {
        runCatching { withContext(Dispatchers.IO) { loadCategories() } }.onSuccess { categories.value = it.categories }
    }

    DisposableEffect(previewPlayer) { PreviewPlayerDisposable(previewPlayer) }
    DisposableEffect(exporter) { ExporterDisposable(exporter) }
    HideNavWhile(previewSticker.value != null, navHidden)
    DisposableEffect(stopPreview) {
        PlaybackHub.register(stopPreview)
        PlaybackStopDisposable(stopPreview)
    }
    LaunchedEffect(Unit) { refreshCategories() }
    LaunchedEffect(selectedCategory.value, block = initialPage)
    LaunchedEffect(gridState) {
        val nearEnd = LoadMoreCondition(gridState, hasMore, loading)
        // Solo con la rejilla ya medida con la lista actual (cabecera + stickers + pie): si no, pediría otra página de más.
        TrueOnlyFlow(snapshotFlow { gridState.layoutInfo.totalItemsCount == stickers.value.size + 2 && nearEnd() }).collect(
            PageLoader(scope, loading, requestGen, selectedCategory, error, cursor, stickers, total, hasMore, cacheEnabled, context, cacheTick),
        )
    }
    val viewingFavorites = selectedCategory.value == FAVORITES
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 130.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(span = ExploreFullRowSpan) {
                Column {
                    CompactHeader("Explorar", "Stickers con sonido para WhatsApp", Icons.Rounded.Explore, PurpleCyanGradient)
                    val cats = categories.value
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { ConSonidoPill(isDarkMode, selectedCategory) }
                        item { PillChip("Favoritos", viewingFavorites, isDarkMode, SelectCategoryLambda(viewingFavorites, selectedCategory)) }
                        items(
                            cats.size,
                            key = ExploreItemsKey(CategorySlug as (Any?) -> Any, cats),
                            contentType = ExploreItemsContentType(ExploreItemsNullType as (Any?) -> Any?, cats),
                        ) { with(ExploreCategoryItem(cats, isDarkMode, selectedCategory)) { invoke(it) } }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${total.intValue} " + if (viewingFavorites) "favoritos" else "stickers",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                        )
                        Text("Guardar en caché", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                        Spacer(Modifier.size(8.dp))
                        Switch(cacheEnabled.value, CacheEnabledToggle(context, cacheEnabled))
                    }
                }
            }
            val list = stickers.value
            items(
                list.size,
                key = ExploreGridItemsKey(ExploreStickerToken as (Any?) -> Any, list),
                span = ExploreGridItemsSpan({ _, _ -> GridItemSpan(1) }, list),
                contentType = ExploreGridItemsContentType(ExploreGridItemsNullType as (Any?) -> Any?, list),
            ) {
                ExploreScreenItemContent(
                    list, isDarkMode, cacheTick, cacheEnabled, context, activeAudioToken, previewPlaying, favoriteTokens,
                    exporter, previewSticker, previewPlayer, previewMuted, selectedCategory, stickers, total,
                )(this, it)
            }
            item(span = ExploreFullRowSpan) {
                Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    val message = error.value
                    when {
                        loading.value -> CircularProgressIndicator(Modifier.size(28.dp), color = PurplePrimary)
                        message != null -> {
                            Text(message, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(12.dp))
                            OutlineActionButton("Reintentar", icon = Icons.Rounded.Refresh, isDarkMode = isDarkMode) {
                                scope.launch {
                                    if (categories.value.isEmpty()) refreshCategories()
                                    initialPage(this)
                                }
                            }
                        }
                        list.isEmpty() -> {
                            Text(
                                if (viewingFavorites) "Aún no tienes favoritos" else "No hay stickers en esta categoría",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp,
                            )
                            Spacer(Modifier.height(12.dp))
                            OutlineActionButton("Crear un sticker", icon = Icons.Rounded.AutoFixHigh, isDarkMode = isDarkMode, onClick = onCreateClick)
                        }
                    }
                }
            }
        }

        previewSticker.value?.let { s ->
            val use: (String?) -> Unit = { sound ->
                stopPreview()
                previewSticker.value = null
                onUseSticker(s.webpUrl, sound)
            }
            StickerPreviewOverlay(
                imageUrl = (if (cacheEnabled.value) MediaCache.cachedWebp(context, s.token) else null) ?: s.webpUrl,
                title = s.caption ?: "Sticker con sonido",
                subtitle = listOfNotNull(s.category?.let(::prettyCategory), s.creator?.let { "por $it" }).joinToString(" · "),
                hasAudio = s.hasAudio,
                isMuted = previewMuted.value,
                isPlaying = activeAudioToken.value == s.token && previewPlaying.value,
                onTogglePlayback = ExploreToggleStickerAudio(s, activeAudioToken, previewPlaying, previewPlayer, context, cacheEnabled, previewMuted),
                onToggleMute = {
                    previewMuted.value = !previewMuted.value
                    val volume = if (previewMuted.value) 0f else 1f
                    runCatching { previewPlayer.setVolume(volume, volume) }
                },
                onAddSound = { use(null) },
                onConfirm = { use(if (s.hasAudio) AudioStickersClient.soundUrl(s.token) else null) },
                onDirectSend = if (s.hasAudio) ExportStickerAction(exporter, s, previewSticker) else null,
                isSaving = exporter.isExporting,
                saveProgress = exporter.progress,
                saveError = exporter.errorMessage,
                onClose = {
                    stopPreview()
                    previewSticker.value = null
                },
            )
        }
    }
}

/** Tarjeta de la rejilla: abre la vista previa al tocarla, con botones de sonido y favorito. */
@Composable
internal fun AudioStickerCard(
    sticker: AudioSticker,
    imageData: String,
    isDarkMode: Boolean,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onExportClick: () -> Unit,
    onPlayClick: () -> Unit,
    onFavoriteClick: () -> Unit,
) {
    GlassCard(isDarkMode, Modifier.fillMaxWidth().pressable(onClick = onExportClick), RoundedCornerShape(18.dp), PaddingValues(6.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
            AsyncImage(
                model = imageData,
                contentDescription = sticker.caption,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            CardIconButton(
                if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                if (isFavorite) "Quitar de favoritos" else "Añadir a favoritos",
                if (isFavorite) FuchsiaAccent else Color.White,
                Modifier.align(Alignment.TopEnd),
                onFavoriteClick,
            )
            if (sticker.hasAudio) {
                CardIconButton(
                    if (isPlaying) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                    if (isPlaying) "Detener sonido" else "Reproducir sonido",
                    Color.White,
                    Modifier.align(Alignment.BottomStart),
                    onPlayClick,
                )
            }
        }
    }
}

@Composable
private fun CardIconButton(
    icon: ImageVector,
    description: String,
    tint: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier.size(30.dp).clip(CircleShape).background(Color(0x99000000)).pressable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, description, tint = tint, modifier = Modifier.size(18.dp)) }
}
