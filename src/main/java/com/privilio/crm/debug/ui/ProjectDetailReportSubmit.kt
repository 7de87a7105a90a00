/*
 * Wraps a report submission as a function value that takes the JSON body, so UI code can pass it
 * around as a plain callback. Each call launches submitProjectReport in the given scope, using the
 * captured state holders and the detail snapshot d fixed at construction.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ProjectDetailReportSubmit(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: CrmApi,
    private val id: String,
    private val d: CrmApi.WorkDetail,
    private val detail: MutableState<CrmApi.WorkDetail?>,
    private val onUnauthorized: () -> Unit
) : (JSONObject) -> Unit {

override fun invoke(body: JSONObject) {
    scope.launch {
        submitProjectReport(busy, error, api, id, d, body, detail, onUnauthorized)
    }
}
}
