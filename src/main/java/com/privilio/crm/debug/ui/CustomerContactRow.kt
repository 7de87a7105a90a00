/*
 * Lays out a full-width action row for a customer screen: a follow-up button, a dial button shown
 * only for a non-blank phone, and a back button, each with a label the caller supplies as RowScope
 * content. The follow-up button reads the customer name from the shared detail state at click
 * time, so it uses whatever detail has loaded by then.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi

@Composable
internal fun CustomerContactRow(
    onFollowUp: (String) -> Unit,
    phone: String,
    onBack: () -> Unit,
    detailState: MutableState<CrmApi.CustomerDetail?>,
    context: Context,
    followUpLabel: @Composable RowScope.() -> Unit,
    dialLabel: @Composable RowScope.() -> Unit,
    backLabel: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Button(
            onClick = { onFollowUp(detailState.value?.customer?.name.orEmpty()) },
            modifier = Modifier.weight(1.2f),
            content = followUpLabel,
        )
        if (phone.isNotBlank()) {
            OutlinedButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                    runCatching { context.startActivity(intent) }
                },
                modifier = Modifier.weight(1f),
                content = dialLabel,
            )
        }
        OutlinedButton(
            onClick = onBack,
            content = backLabel,
        )
    }
}
