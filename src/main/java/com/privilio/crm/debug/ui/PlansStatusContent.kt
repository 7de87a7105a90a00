/*
 * Shows status lines for the plan screen from three shared states: an error, a message and a busy
 * flag. Each part is drawn only when its state is set, so several can show at once in this order.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class PlansStatusContent(
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The error text uses the theme's error color with a fixed prefix.
        error.value?.let { err ->
            Text("错误：$err", color = MaterialTheme.colorScheme.error)
        }
        message.value?.let { msg ->
            Text(msg)
        }
        // The progress bar has no progress value, so it only shows that work is running.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }

}
