/*
 * Renders a scrollable list of menu entries; each is a ListItem with a title and subtitle, and
 * tapping anywhere on the row runs that item's onClick.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** 「全部」页：每项一行标题与说明，点击执行该项的 onClick。 */
@Composable
fun MoreScreen(items: List<MoreMenuItem>) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Items appear in list order.
        items.forEach { item ->
            ListItem(
                headlineContent = { Text(item.title) },
                supportingContent = { Text(item.subtitle) },
                modifier = Modifier.clickable(onClick = item.onClick),
            )
            // A divider follows every item, including the last.
            HorizontalDivider()
        }
    }
}
