/*
 * Composable label showing an attachment's filename and its size in megabytes.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.privilio.crm.debug.data.CrmApi

class AttachmentLabel(val attachment: CrmApi.WorkAttachment) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Size is divided by 1024 twice with two decimals, so 1572864 shows 1.50.
        Text("在线打开 · ${attachment.filename}（${"%.2f".format(attachment.size / 1024f / 1024f)} MB）")
    }
}
