/*
 * Builds one Material 3 light colour scheme from the shared palette constants and hands it to
 * MaterialTheme. Everything composed inside PrivilioCrmTheme reads these colours through
 * MaterialTheme.colorScheme, and roles not set in the scheme keep lightColorScheme's defaults.
 */
package com.privilio.crm.debug.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light scheme only. PrivilioCrmTheme never switches on system dark mode, so this applies
 * everywhere.
 */
private val Scheme = lightColorScheme(
    primary = TealPrimary,
    onPrimary = Color.White,
    primaryContainer = TealContainer,
    onPrimaryContainer = Ink,
    secondary = TealDark,
    onSecondary = Color.White,
    secondaryContainer = TealContainer,
    onSecondaryContainer = Ink,
    tertiary = TealDark,
    background = PageBg,
    onBackground = Ink,
    surface = SurfaceWhite,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF0F4F7),
    onSurfaceVariant = Muted,
    error = Danger,
    onError = Color.White,
    outline = Line,
    surfaceContainer = SurfaceWhite,
    surfaceContainerHighest = Color(0xFFF0F4F7),
    surfaceContainerLow = SurfaceWhite,
)

/**
 * Only the colour scheme is passed, so typography and shapes stay at MaterialTheme's default
 * arguments.
 */
@Composable
fun PrivilioCrmTheme(content: @Composable () -> Unit) {
    // The same Scheme instance is reused on every call; nothing here depends on system settings.
    MaterialTheme(colorScheme = Scheme, content = content)
}
