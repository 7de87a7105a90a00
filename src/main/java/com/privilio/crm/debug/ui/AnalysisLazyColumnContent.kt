/*
 * Builds the rows of a lazy list from shared Compose state: a header item, an optional overview
 * card, one card per signal, and a paging button. Each state holder is passed in by the caller, so
 * reading `.value` here makes the list follow changes the caller or other composables make. The
 * footer button is the only writer here: it bumps `page`, and the caller's own code must react to
 * that and fill `data` and `loading`.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.CrmApi
import kotlin.collections.emptyList

/** Analysis list: header, overview card, signal list and paging footer. */
internal class AnalysisLazyColumnContent(
    private val includeSynthetic: MutableState<Boolean>,
    private val manager: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val revision: MutableState<Int>,
    private val overview: MutableState<CrmApi.WorkOverview?>,
    private val data: MutableState<CrmApi.SignalPage?>,
) : Function1<LazyListScope, Unit> {
    /**
     * Runs once per list build: it adds items to the scope, and reads state through `.value`, so
     * later changes to that state rebuild these items.
     */
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            item {
                // The header gets the raw state holders rather than their values, so it can read
                // and change paging, filter, loading and error state itself.
                AnalysisHeader(includeSynthetic, manager, page, loading, error, revision)(this)
            }
            // The overview card is added only when an overview is present; while it is null the
            // list has no item for it.
            overview.value?.let { o ->
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // `this@item` passes the enclosing lazy item scope, not the Column
                            // scope, to the overview content.
                            AnalysisOverviewContent(o)(this@item)
                        }
                    }
                }
            }
            // The spacer appears only together with a signal page.
            if (data.value != null) {
                item { Spacer(Modifier.height(8.dp)) }
            }
            val pageSnapshot = data.value
            // With no page loaded this is an empty list, so no signal cards are added.
            val items = pageSnapshot?.items ?: emptyList()
            // Each signal's `id` is its list key, and Compose requires keys to be unique in the
            // list, so the same id twice on one page throws.
            items(
                items,
                key = { it.id },
            ) { s ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${s.title}  ·  ${s.priority}")
                        Text("${s.customerName}  ·  ${s.source}")
                        // An empty or whitespace-only reason adds no line to the card.
                        if (s.reason.isNotBlank()) Text(s.reason)
                    }
                }
            }
            // The paging footer is shown only once a page exists.
            data.value?.let { p ->
                item {
                    // For example, page 2 with pageSize 20 and total 45 gives 40 >= 45, false, so
                    // more can load; page 3 gives 60 >= 45, the last page. With total 0 any
                    // non-negative page counts as last.
                    val last = p.page * p.pageSize >= p.total
                    // The button is disabled on the last page and while `loading` is true, so
                    // repeated taps during a load cannot push `page` further.
                    TextButton(
                        onClick = { page.value += 1 },
                        enabled = !last && !loading.value,
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(if (last) "到底了" else "加载更多")
                    }
                }
            }
        }
    }
}
