/*
 * Shared Compose building blocks for buttons, cards, chips and headers. Each one is a Row, Column
 * or Box with a modifier chain whose order matters: clip comes before background so the fill takes
 * the rounded shape, pressable comes after them so the whole shaped area reacts and scales, and
 * padding comes last so it insets the content without shrinking the touch area. Light and dark
 * variants pick fixed colours from an isDarkMode flag rather than from the theme, except text
 * colours, which come from MaterialTheme.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvoza.sonidostickers.ui.theme.CardLight
import com.velvoza.sonidostickers.ui.theme.GlassStrokeDark
import com.velvoza.sonidostickers.ui.theme.GlassStrokeLight
import com.velvoza.sonidostickers.ui.theme.PurpleCyanGradient
import com.velvoza.sonidostickers.ui.theme.PurplePrimary

// Shared UI kit: buttons, cards and chips used by every tab.

/** Clickable that shrinks slightly while pressed, without a ripple. */
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // Remembered so the same source, and its pressed state, survives recomposition.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Animates toward 0.96 while pressed and back to 1 on release.
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, label = "pressable")
    // A null indication removes the ripple; scale is applied before clickable, so the whole
    // element shrinks while the click area stays the same.
    scale(scale).clickable(source, null, enabled, role = Role.Button, onClick = onClick)
}

/**
 * Filled button; when disabled it fades to 45% alpha and pressable ignores clicks.
 */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    height: Dp = 52.dp,
    gradient: Brush = PurpleCyanGradient,
    onClick: () -> Unit
) {
    // height is fixed while width comes from the caller's modifier, which is applied first.
    Row(
        modifier = modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(16.dp))
            .background(gradient)
            .pressable(enabled, onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and its 8 dp gap only appear when an icon is given.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
        }
        // Long labels stay on one line and end in an ellipsis.
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Bordered secondary button; `showItalic` sets the label in italics. */
@Composable
fun OutlineActionButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    isDarkMode: Boolean = true,
    showItalic: Boolean = false,
    onClick: () -> Unit
) {
    // The same colour tints both the icon and the label.
    val content = if (isDarkMode) Color.White else MaterialTheme.colorScheme.onSurface
    // Unlike GradientButton there is no enabled flag, so this button is always clickable.
    Row(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (isDarkMode) Color(0x14FFFFFF) else Color(0x0A000000))
            .border(1.dp, if (isDarkMode) Color(0x33FFFFFF) else Color(0x22000000), RoundedCornerShape(16.dp))
            .pressable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = content)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text,
            color = content,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontStyle = if (showItalic) FontStyle.Italic else FontStyle.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Frosted card: translucent fill and a thin stroke on dark, white card on light. */
@Composable
fun GlassCard(
    isDarkMode: Boolean,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier comes first, so size and outer spacing sit outside the clipped,
    // bordered area.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (isDarkMode) Color(0x14FFFFFF) else CardLight)
            .border(1.dp, if (isDarkMode) GlassStrokeDark else GlassStrokeLight, shape)
            .padding(contentPadding),
        content = content
    )
}

/**
 * Rounded pill toggle; the selected state uses the gradient fill, white bold text and no visible
 * border.
 */
@Composable
fun PillChip(text: String, selected: Boolean, isDarkMode: Boolean, onClick: () -> Unit) {
    // The fill is built separately because the gradient and the plain colour use different
    // background overloads; it is joined to the chain with then.
    val fill = if (selected) Modifier.background(PurpleCyanGradient)
        else Modifier.background(if (isDarkMode) Color(0x14FFFFFF) else Color(0x0A000000))
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .then(fill)
            .border(1.dp, if (selected) Color.Transparent else if (isDarkMode) GlassStrokeDark else GlassStrokeLight, RoundedCornerShape(50))
            .pressable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

/** Full-width card with an icon badge and a title above its content. */
@Composable
fun SectionCard(title: String, icon: ImageVector, isDarkMode: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Always spans the full width; the caller's content follows the title row.
    GlassCard(isDarkMode, Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tinted square badge behind the icon, using the primary colour at 18% alpha.
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(PurplePrimary.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, Modifier.size(18.dp), tint = PurplePrimary) }
            Spacer(Modifier.width(10.dp))
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // Fixed gap between the title row and the content.
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** Screen header: gradient icon badge, title and one-line subtitle. */
@Composable
fun CompactHeader(title: String, subtitle: String, icon: ImageVector, gradient: Brush) {
    // Not clickable; a static header row with fixed padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(gradient),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(24.dp), tint = Color.White) }
        Spacer(Modifier.width(12.dp))
        // Only the subtitle is limited to one line; a long title may wrap.
        Column {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
