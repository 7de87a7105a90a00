/*
 * Draws a back-arrow icon button whose click goes straight to the caller-supplied onBack, with a
 * fixed content description for accessibility services.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ProjectDetailBackButton(onBack: () -> Unit) {
    // A tap calls onBack directly.
    IconButton(onClick = onBack, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") })
}
