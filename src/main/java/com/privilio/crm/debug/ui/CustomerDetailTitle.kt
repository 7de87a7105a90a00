/*
 * Shows the customer's name as a one-line title, or a fixed label while the detail is null or the
 * name is blank.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

@Composable
internal fun CustomerDetailTitle(state: MutableState<CrmApi.CustomerDetail?>) {
    Text(
        text = state.value?.customer?.name?.takeIf { it.isNotBlank() } ?: "客户详情",
        maxLines = 1,
    )
}
