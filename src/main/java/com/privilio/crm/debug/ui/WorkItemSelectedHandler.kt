/*
 * Records the picked item in orderState and collapses the order dropdown by setting
 * orderExpandedState to false, both in a single call.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

internal class WorkItemSelectedHandler(
    private val item: CrmApi.WorkItem,
    private val orderState: MutableState<CrmApi.WorkItem?>,
    private val orderExpandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        orderState.value = item
        orderExpandedState.value = false
    }
}
