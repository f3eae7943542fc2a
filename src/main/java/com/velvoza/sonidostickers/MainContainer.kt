package com.velvoza.sonidostickers

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvoza.sonidostickers.sound.SoundStickerScreen
import com.velvoza.sonidostickers.ui.SoundStickerGalleryScreen
import com.velvoza.sonidostickers.ui.pressable
import com.velvoza.sonidostickers.ui.theme.CardDark
import com.velvoza.sonidostickers.ui.theme.CardLight
import com.velvoza.sonidostickers.ui.theme.GlassStrokeDark
import com.velvoza.sonidostickers.ui.theme.GlassStrokeLight
import com.velvoza.sonidostickers.ui.theme.PurpleCyanGradient

/**
 * Las tres pestañas (0 Explorar, 1 Crear, 2 Sonidos) con la barra flotante. Lo elegido en
 * Explorar o Sonidos queda pendiente hasta que Crear lo carga.
 */
@Composable
fun MainContainer(isDarkMode: Boolean, onThemeToggle: (Boolean) -> Unit, onAddClick: (StickerPackInfo) -> Unit) {
    val currentTab = rememberSaveable { CurrentTabInitializer() }
    val pendingStickerUrl = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingSoundFile = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingSoundUrl = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingSoundLibraryPath = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingSoundLibraryName = rememberSaveable { mutableStateOf<String?>(null) }
    val navHidden = remember { mutableStateOf(false) }
    val navItems = remember {
        listOf(NavItem("Explorar", Icons.Rounded.Explore), NavItem("Crear", Icons.Rounded.AutoFixHigh), NavItem("Sonidos", Icons.Rounded.LibraryMusic))
    }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        AnimatedContent(
            currentTab.intValue,
            Modifier.fillMaxSize().statusBarsPadding(),
            transitionSpec = TabSwitchTransition,
            label = "tab",
        ) { tab ->
            when (tab) {
                0 -> ExploreScreen(
                    isDarkMode,
                    StickerPickedAction(pendingStickerUrl, pendingSoundFile, pendingSoundUrl, pendingSoundLibraryPath, pendingSoundLibraryName, currentTab),
                    SelectCreateTabAction(currentTab),
                    navHidden,
                )
                1 -> SoundStickerScreen(
                    isDarkMode = isDarkMode,
                    initialStickerUrl = pendingStickerUrl.value,
                    initialSoundFilePath = pendingSoundFile.value,
                    initialSoundUrl = pendingSoundUrl.value,
                    initialSoundLibraryPath = pendingSoundLibraryPath.value,
                    initialSoundLibraryName = pendingSoundLibraryName.value,
                    onStickerConsumed = ClearPendingStickerAction(pendingStickerUrl, pendingSoundFile, pendingSoundUrl, pendingSoundLibraryPath, pendingSoundLibraryName),
                )
                else -> SoundStickerGalleryScreen(
                    isDarkMode,
                    LocalPackAddAction(onAddClick),
                    SoundFilePickedAction(pendingSoundFile, currentTab),
                    SoundLibraryPickedAction(pendingSoundLibraryPath, pendingSoundLibraryName, currentTab),
                    navHidden,
                )
            }
        }
        if (!navHidden.value) FloatingNav(navItems, currentTab.intValue, isDarkMode, { currentTab.intValue = it }, onThemeToggle, Modifier.align(Alignment.BottomCenter))
    }
}

/** La barra flotante no se dibuja mientras [open]: taparía los botones de una vista a pantalla completa. */
@Composable
internal fun HideNavWhile(open: Boolean, navHidden: MutableState<Boolean>) {
    DisposableEffect(open) {
        navHidden.value = open
        onDispose { navHidden.value = false }
    }
}

/** Barra flotante: una entrada por pestaña (la activa con su nombre) y el cambio de tema. */
@Composable
private fun FloatingNav(
    items: List<NavItem>,
    selected: Int,
    isDarkMode: Boolean,
    onTabSelected: (Int) -> Unit,
    onThemeToggle: (Boolean) -> Unit,
    modifier: Modifier,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val shape = RoundedCornerShape(50)
    Row(
        modifier
            .navigationBarsPadding()
            .padding(bottom = 16.dp)
            .clip(shape)
            .background(if (isDarkMode) CardDark.copy(alpha = 0.94f) else CardLight.copy(alpha = 0.96f))
            .border(1.dp, if (isDarkMode) GlassStrokeDark else GlassStrokeLight, shape)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEachIndexed { index, item ->
            val active = index == selected
            Row(
                Modifier
                    .clip(shape)
                    .then(if (active) Modifier.background(PurpleCyanGradient) else Modifier)
                    .pressable(onClick = FloatingNavTabAction(onTabSelected, index))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(item.icon, item.label, tint = if (active) Color.White else muted, modifier = Modifier.size(20.dp))
                if (active) {
                    Spacer(Modifier.width(6.dp))
                    Text(item.label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Box(
            Modifier.size(40.dp).clip(CircleShape).pressable { onThemeToggle(!isDarkMode) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (isDarkMode) Icons.Rounded.LightMode else Icons.Rounded.DarkMode,
                if (isDarkMode) "Modo claro" else "Modo oscuro",
                tint = muted,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
