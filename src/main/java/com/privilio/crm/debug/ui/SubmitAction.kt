/*
 * Packages one submission action name with all form state and service handles, so a button can
 * start runWorkDetail without arguments.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal class SubmitAction(
    private val action: String,
    private val scope: CoroutineScope,
    private val detail: MutableState<CrmApi.WorkDetail?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val kind: String,
    private val draft: PersistentDraft,
    private val evidence: MutableState<String>,
    private val lineId: MutableState<String>,
    private val deliveryQuantity: MutableState<String>,
    private val deliveryDate: MutableState<String>,
    private val api: CrmApi,
    private val id: String,
    private val reason: MutableState<String>,
    private val files: MutableState<List<SelectedTaskFile>>,
    private val onUnauthorized: () -> Unit
) : () -> Unit {

    /**
     * The states are passed as holders, not their current values, so runWorkDetail sees what
     * evidence, reason, files and the other fields hold when clicked, not when this object was
     * built.
     */
    override fun invoke() {
        // action goes last, after onUnauthorized, to match runWorkDetail's parameter order.
        scope.runWorkDetail(detail, busy, error, info, kind, draft, evidence, lineId, deliveryQuantity, deliveryDate, api, id, reason, files, onUnauthorized, action)
    }
}
