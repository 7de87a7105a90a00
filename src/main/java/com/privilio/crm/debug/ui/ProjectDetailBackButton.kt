package com.privilio.crm.debug.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ProjectDetailBackButton(onBack: () -> Unit) {
    // Icon comes from the shared lambda1; a tap calls onBack directly.
    IconButton(onClick = onBack, content = ComposableSingletonsProjectDetailScreen.lambda1)
}
