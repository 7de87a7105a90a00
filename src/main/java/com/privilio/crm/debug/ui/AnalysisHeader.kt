/*
 * Renders the top item of an analysis list: a caption saying whether marked synthetic data is
 * counted, a manager-only checkbox to change that, a progress bar while loading, any error text,
 * and a refresh button. It only writes into the MutableState holders it is handed, so any reload
 * has to come from code that observes includeSynthetic, page and revision. The checkbox and the
 * refresh button are both disabled while loading is true, so neither can start a change in the
 * middle of a load.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class AnalysisHeader(
    private val includeSynthetic: MutableState<Boolean>,
    private val manager: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val revision: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope) {
        itemScope.run {
            Text(
                if (includeSynthetic.value) "统计口径：包含已标记模拟数据" else "统计口径：排除已标记模拟数据",
            )
            // Only managers get the toggle, but every user still sees the caption for the current
            // scope.
            if (manager.value) {
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(
                        includeSynthetic.value,
                        {
                            includeSynthetic.value = it
                            // Changing the scope restarts paging from the first page.
                            page.value = 1
                        },
                        enabled = !loading.value,
                    )
                    Text("包含模拟数据")
                }
            }
            if (loading.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("正在读取经营数据…")
            }
            // Nothing is shown while error is null.
            error.value?.let { Text("错误：$it", color = MaterialTheme.colorScheme.error) }
            // Refresh only increments revision. The number itself means nothing; only the fact
            // that it changed matters.
            OutlinedButton(
                { revision.value = revision.value + 1 },
                enabled = !loading.value,
            ) { Text("刷新") }
        }
    }
}
