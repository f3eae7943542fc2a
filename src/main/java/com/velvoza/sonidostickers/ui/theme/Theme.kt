/*
 * Supplies the app's brand palette, gradient brushes and the Material 3 theme that wraps
 * composable content. The palette values feed both the gradients and the two private color
 * schemes. The light and dark schemes share the same primary, secondary and tertiary colors and
 * differ only in backgrounds, surfaces, text, error and outline. StickersPROTheme picks one scheme
 * from its darkTheme flag and hands it to MaterialTheme.
 */
package com.velvoza.sonidostickers.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// =============================================================================
// Material 3 theme with dark/light mode support
// =============================================================================

// Brand palette
val PurplePrimary   = Color(0xFF7C5CFF)   // Primary: violet
val CyanPrimary     = Color(0xFF22D3EE)   // Secondary: cyan
val PinkAccent      = Color(0xFFF43F76)   // Tertiary: pink
val OrangeAccent    = Color(0xFFFBBF24)   // Amber accent
val IndigoDark      = Color(0xFF4F46E5)   // Indigo
val TealLight       = Color(0xFF2DD4BF)   // Teal
val LimeAccent      = Color(0xFFA3E635)   // Lime accent
val FuchsiaAccent   = Color(0xFFD946EF)   // Fuchsia

// Backgrounds & Surfaces
val BgLight         = Color(0xFFF6F6FB)
/**
 * BgDark is both the dark scheme's background and the bottom stop of DarkGradient, so changing it
 * affects both.
 */
val BgDark          = Color(0xFF07070E)
val CardLight       = Color(0xFFFFFFFF)
val CardDark        = Color(0xFF14141F)
val SurfaceLight    = Color(0xFFEFEFF7)
val SurfaceDark     = Color(0xFF1B1B28)

// Text
val TextPrimary     = Color(0xFF12121A)
/**
 * TextSecondary is the light scheme's onSurfaceVariant; TextDarkMuted plays the same role in the
 * dark scheme.
 */
val TextSecondary   = Color(0xFF5B5B6E)
val TextDark        = Color(0xFFF5F5FA)
val TextDarkMuted   = Color(0xFFA2A2B8)
// Frosted strokes (alpha baked into color)
val GlassStrokeDark  = Color(0x1FFFFFFF)
/**
 * The dark-mode stroke is translucent white and the light-mode stroke translucent black, so each
 * stands out against its own mode's background.
 */
val GlassStrokeLight = Color(0x14000000)

// Gradients
val AuroraGradient = Brush.linearGradient(
    colors = listOf(PurplePrimary, FuchsiaAccent, CyanPrimary)
)
val PurpleCyanGradient = Brush.horizontalGradient(
    colors = listOf(PurplePrimary, CyanPrimary)
)
val PinkOrangeGradient = Brush.horizontalGradient(
    colors = listOf(PinkAccent, OrangeAccent)
)
val SunsetGradient = Brush.horizontalGradient(
    colors = listOf(PinkAccent, FuchsiaAccent, OrangeAccent)
)
/**
 * linearGradient with no start or end runs diagonally from the top-left to the bottom-right of the
 * drawn area, unlike the horizontal brushes, which span the width.
 */
val MultiColorGradient = Brush.linearGradient(
    colors = listOf(PurplePrimary, PinkAccent, FuchsiaAccent, CyanPrimary)
)
/**
 * Starts at a slightly lighter shade at the top and ends on BgDark, so the lower edge blends into
 * the dark background.
 */
val DarkGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF12121F), BgDark)
)

// Light ColorScheme
private val LightColorScheme = lightColorScheme(
    primary = PurplePrimary,
    onPrimary = Color.White,

    secondary = CyanPrimary,
    onSecondary = Color(0xFF04222A),

    tertiary = PinkAccent,
    onTertiary = Color.White,

    background = BgLight,
    onBackground = TextPrimary,
    surface = CardLight,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceLight,
    onSurfaceVariant = TextSecondary,

    error = Color(0xFFDC2626),
    onError = Color.White,

    outline = Color(0xFFD4D4E0),
)

// Dark ColorScheme
private val DarkColorScheme = darkColorScheme(
    primary = PurplePrimary,
    onPrimary = Color.White,

    secondary = CyanPrimary,
    onSecondary = Color(0xFF04222A),

    tertiary = PinkAccent,
    onTertiary = Color.White,

    background = BgDark,
    onBackground = TextDark,
    surface = CardDark,
    onSurface = TextDark,
    surfaceVariant = SurfaceDark,
    onSurfaceVariant = TextDarkMuted,

    error = Color(0xFFFF6B81),
    onError = Color(0xFF1A0006),

    outline = Color(0xFF39394D),
)

@Composable
fun StickersPROTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is not used, so the brand colors always apply
    content: @Composable () -> Unit
) {
    // darkTheme defaults to the system setting when composed, and callers can force either scheme
    // by passing the flag.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Only the color scheme is customised; typography and shapes keep the Material 3 defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        // Using default Material3 Typography and Shapes
        content = content
    )
}
