/*
 * Shows the Compose UI with a dark-mode toggle and hands a chosen sticker pack to WhatsApp through
 * an activity-result launcher. On start it loads all asset packs, then renders MainContainer and
 * passes it a callback that routes pack taps to onAddToWhatsAppClicked. For locally built packs,
 * that method checks the sticker count, the tray icon size and each sticker file on disk before it
 * builds the enable-pack intent. A failed check shows a toast and returns early.
 */
package com.velvoza.sonidostickers

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.sticker.StickerAssetsLoader
import com.velvoza.sonidostickers.sticker.StickerPackBuilder
import com.velvoza.sonidostickers.ui.theme.StickersPROTheme
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * The launcher is registered as a property initializer because AndroidX requires registration
     * before the activity reaches STARTED, so it cannot be created inside the click handler.
     */
    private val stickerPackResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { 
        // Only RESULT_OK gets feedback, so a cancelled or rejected pack passes silently.
        if (it.resultCode == RESULT_OK) {
            Toast.makeText(this, "¡Pack añadido a WhatsApp! ✨", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSplashScreen()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Carga todos los packs de stickers al iniciar
        StickerAssetsLoader.loadAll(this)

        setContent {
            // rememberSaveable keeps the chosen theme across configuration changes, and the app
            // starts in dark mode.
            var isDarkMode by rememberSaveable { mutableStateOf(true) }
            
            StickersPROTheme(isDarkMode) {
                // The effect is keyed on isDarkMode, so it runs again on each toggle and switches
                // the status and navigation bar icons to dark when the theme is light. onDispose
                // has nothing to undo.
                DisposableEffect(isDarkMode) {
                    val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
                    windowInsetsController.isAppearanceLightStatusBars = !isDarkMode
                    windowInsetsController.isAppearanceLightNavigationBars = !isDarkMode
                    onDispose { }
                }
                
                MainContainer(
                    isDarkMode = isDarkMode,
                    onThemeToggle = { isDarkMode = it }
                ) {
                    onAddToWhatsAppClicked(it)
                }
            }
        }
    }

    fun onAddToWhatsAppClicked(stickerPack: StickerPackInfo) {
        // Only local packs are validated, and any other pack goes straight to the intent.
        if (stickerPack.isLocal) {
            // WhatsApp bloquea packs con menos de 3 o m\u00e1s de 30 stickers (su restricci\u00f3n oficial).
            if (stickerPack.stickerCount !in StickerPackBuilder.MIN_STICKER_COUNT..StickerPackBuilder.MAX_STICKER_COUNT) {
                Toast.makeText(
                    this,
                    "WhatsApp requiere de 3 a 30 stickers por pack. Este tiene ${stickerPack.stickerCount}.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            // WhatsApp descarta el icono (tray) del pack si supera 50 KB.
            val packDir = LocalPackStore.packDir(this, stickerPack.identifier)
            val trayFile = File(packDir, stickerPack.trayImageFile)
            // A missing icon fails this check too. For example, a 51,200-byte tray image is
            // rejected because the limit is 50,000 bytes.
            if (!trayFile.exists() || trayFile.length() > 50_000) {
                Toast.makeText(
                    this,
                    "El icono del pack no cumple el l\u00edmite de WhatsApp (50 KB).",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            // WhatsApp tambi\u00e9n descarta los stickers animados que superen 500 KB y los
            // est\u00e1ticos que superen 100 KB. Se lee la lista real de WebP en disco y se
            // comprueba el conjunto completo para que la verificaci\u00f3n coincida con lo que se a\u00f1ade.
            val maxStickerBytes = if (stickerPack.animated) 500_000L else 100_000L
            // The tray file is excluded so the count compares with stickerCount. If listFiles
            // returns null, the list is empty and the count check fails, because the range check
            // above already requires at least 3 stickers.
            val diskWebps = packDir.listFiles()
                ?.filter { it.name.endsWith(".webp", ignoreCase = true) && it.name != stickerPack.trayImageFile }
                ?: emptyList()
            val allSized = diskWebps.size == stickerPack.stickerCount &&
                    diskWebps.none { it.length() > maxStickerBytes }
            if (!allSized) {
                // 500_000 / 1000 gives 500, and 100_000 / 1000 gives 100, for the message.
                val limitKb = maxStickerBytes / 1000
                Toast.makeText(
                    this,
                    "Hay stickers que superan el l\u00edmite de $limitKb KB o faltan archivos. Vuelve a generar el pack.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }
        }

        val intent = Intent()
        intent.action = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"
        intent.putExtra("sticker_pack_id", stickerPack.identifier)
        intent.putExtra("sticker_pack_authority", "$packageName.stickercontentprovider")
        intent.putExtra("sticker_pack_name", stickerPack.name)
        try {
            stickerPackResult.launch(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "WhatsApp no instalado ❌", Toast.LENGTH_LONG).show()
        }
    }
}
