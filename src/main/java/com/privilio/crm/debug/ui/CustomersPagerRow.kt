/*
 * Draws a pager row showing the total count and current page, with buttons that step the page
 * state back or forward by one. All four values are Compose states owned by the caller, so reading
 * them here recomposes the row when they change. Writing page is the only effect of each button.
 * Both buttons are disabled while loading is true.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CustomersPagerRow(
    private val total: MutableState<Int>,
    private val page: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val pageSize: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the total item count and the current page number.
            Text(
                text = "共 ${total.value} 条 · 第 ${page.value} 页",
                style = MaterialTheme.typography.bodySmall,
            )
            // With total 45 and pageSize 20, next is enabled on pages 1 and 2 (20 and 40 are below
            // 45) and disabled on page 3 (60 is not).
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only above page 1, so this button never moves page below 1.
                OutlinedButton(
                    onClick = { previousPage(page) },
                    enabled = !loading.value && page.value > 1,
                    content = { Text("上一页") },
                )
                // Enabled while pages before this one don't yet cover all items.
                OutlinedButton(
                    onClick = { nextPage(page) },
                    enabled = !loading.value && page.value * pageSize.value < total.value,
                    content = { Text("下一页") },
                )
            }
        }
    }

    companion object {
        private fun previousPage(page: MutableState<Int>) {
            // There is no lower bound here, so the button's enabled check is what stops page from
            // going below 1.
            page.value = page.value - 1
        }

        private fun nextPage(page: MutableState<Int>) {
            // There is no upper bound here, so the next button's enabled check is what keeps page
            // in range.
            page.value = page.value + 1
        }
    }
}
