/*
 * Composable label that shows the current item status with a hint that tapping switches it; the
 * row scope argument is not used.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PlansItemStatusText(private val itemStatus: MutableState<String>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("状态：${itemStatus.value}（点击切换）")
    }
}
