/*
 * Shows the work item's title, or titleHint while the item is null.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.privilio.crm.debug.data.CrmApi

internal class WorkDetailTitle(
    private val item: CrmApi.WorkItem?,
    private val titleHint: String
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A blank title, such as only spaces, also falls back to titleHint through ifBlank.
        Text(item?.title?.ifBlank { titleHint } ?: titleHint)
    }
}
