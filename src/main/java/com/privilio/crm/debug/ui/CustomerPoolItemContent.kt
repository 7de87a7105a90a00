/*
 * Renders the list item at a given index as a full-width card. The card body comes from
 * CustomerPoolItemCardContent, which gets the same manager, mode, selection and busy states.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class CustomerPoolItemContent(
    private val items: List<JSONObject>,
    private val manager: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index is used directly, so i must be within the bounds of items; the LazyItemScope
        // receiver is not used.
        val item = items[i]
        Card(Modifier.fillMaxWidth(), content = CustomerPoolItemCardContent(item, manager, mode, selected, busy))
    }
}
