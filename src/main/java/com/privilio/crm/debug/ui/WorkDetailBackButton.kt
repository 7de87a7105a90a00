package com.privilio.crm.debug.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class WorkDetailBackButton(
    private val onBack: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The icon content is a shared lambda; only onBack differs per instance.
        IconButton(
            onClick = onBack,
            content = ComposableSingletonsWorkDetailScreen.lambda1
        )
    }
}
