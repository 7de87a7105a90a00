/*
 * Fixed, fully opaque ARGB colour constants that the theme's light colour scheme is built from.
 */
package com.privilio.crm.debug.ui.theme

import androidx.compose.ui.graphics.Color

val TealPrimary = Color(0xFF00959E)
val TealDark = Color(0xFF007C88)
val TealContainer = Color(0xFFDCE7EB)
val PageBg = Color(0xFFF2F5F9)
val Ink = Color(0xFF202E40)
val Muted = Color(0xFF8390A1)
val Line = Color(0xFFE0E7EF)
val SurfaceWhite = Color(0xFFFFFFFF)
val Danger = Color(0xFFC62828)
