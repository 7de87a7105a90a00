/*
 * Supplies row content that reads busyState on each composition, so its text shows a fixed busy
 * message while the flag is true and otherwise shows label after a fixed prefix.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateButtonLabel(
    private val label: String,
    private val busyState: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) =
        Text(if (busyState.value) "保存中…" else "创建$label")
}
