/*
 * Shows a work item as its title and customer name, joined by a middle dot.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.privilio.crm.debug.data.CrmApi

internal class WorkItemLabel(private val item: CrmApi.WorkItem) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text("${item.title} · ${item.customerName}")
}
