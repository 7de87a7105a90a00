/*
 * Fills a LazyListScope with one card per work item, followed by a pager row. Everything it shows
 * comes from shared MutableState holders. The pager buttons only write pageState and fetch nothing
 * themselves. Loading the new page is left to whatever observes that state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi

internal class WorkListContent(
    private val itemsState: MutableState<List<CrmApi.WorkItem>>,
    private val kind: String,
    private val onOpen: (String) -> Unit,
    private val totalState: MutableState<Int>,
    private val pageState: MutableState<Int>,
    private val loadingState: MutableState<Boolean>,
    private val pageSizeState: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Read the list once so the count, the keys and the card content all index the same list,
        // even if itemsState is replaced during composition.
        val items = itemsState.value
        // Items are keyed by id, so two items with the same id in one list would make the lazy
        // list throw.
        scope.items(
            items.size,
            key = { index -> items[index].id },
            itemContent = { index ->
                val item = items[index]
                WorkItemCard(item, kind, Modifier.clickable { onOpen(item.id) })
            },
        )

        // The pager is added as the final list item, after every card.
        scope.item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the total item count and the current 1-based page number.
                Text("共 ${totalState.value} 条 · 第 ${pageState.value} 页", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Previous-page button: clamps the page at 1, and is disabled while loading or
                    // when already on page 1.
                    OutlinedButton(
                        onClick = { pageState.value = (pageState.value - 1).coerceAtLeast(1) },
                        enabled = !loadingState.value && pageState.value > 1,
                    ) {
                        Text("上一页")
                    }
                    // Next-page button: enabled while page times page size is below the total and
                    // nothing is loading. With a total of 25 and a size of 10, pages 1 and 2 allow
                    // it (10 and 20 are below 25), but page 3 does not (30).
                    OutlinedButton(
                        onClick = { pageState.value = pageState.value + 1 },
                        enabled = !loadingState.value && pageState.value * pageSizeState.value < totalState.value,
                    ) {
                        Text("下一页")
                    }
                }
            }
        }
    }
}
