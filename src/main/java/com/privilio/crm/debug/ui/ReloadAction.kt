/*
 * Captures a work item's kind, id and shared screen state so a no-argument callback can start
 * reloadWorkDetail.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal class ReloadAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: CrmApi,
    private val kind: String,
    private val id: String,
    private val detail: MutableState<CrmApi.WorkDetail?>,
    private val lineId: MutableState<String>,
    private val onUnauthorized: () -> Unit
) : () -> Unit {

    override fun invoke() {
        // The state holders themselves are passed, so anything reloadWorkDetail writes to loading,
        // error, detail or lineId reaches the composables that read them.
        scope.reloadWorkDetail(loading, error, api, kind, id, detail, lineId, onUnauthorized)
    }
}
