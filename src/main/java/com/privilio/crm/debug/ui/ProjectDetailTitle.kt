/*
 * Shows the loaded record's title as the screen heading, and recomposes whenever detail's value
 * changes because the state is read here.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

@Composable
internal fun ProjectDetailTitle(detail: MutableState<CrmApi.WorkDetail?>) {
    // Shows the fixed heading until detail loads.
    Text(detail.value?.record?.title ?: "项目详情")
}
