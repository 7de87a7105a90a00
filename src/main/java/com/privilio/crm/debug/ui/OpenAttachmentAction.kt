/*
 * Binds one attachment to everything openAttachment needs, so a click handler can open it later
 * without arguments.
 */
package com.privilio.crm.debug.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal class OpenAttachmentAction(
    private val attachment: CrmApi.WorkAttachment,
    private val scope: CoroutineScope,
    private val context: Context,
    private val api: CrmApi,
    private val kind: String,
    private val id: String,
    private val onUnauthorized: () -> Unit,
    private val error: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // Each call runs openAttachment on the captured scope with the same stored values, so
        // repeated clicks repeat the call.
        scope.openAttachment(context, api, kind, id, onUnauthorized, error, attachment)
    }
}
