/*
 * Submits a report and then refreshes the detail, with network calls on the IO dispatcher and
 * state writes back on the caller's context.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun submitProjectReport(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: CrmApi,
    id: String,
    d: CrmApi.WorkDetail,
    body: JSONObject,
    detail: MutableState<CrmApi.WorkDetail?>,
    onUnauthorized: () -> Unit
) {
    busy.value = true
    error.value = null
    try {
        withContext(Dispatchers.IO) { reportProject(api, id, d, body) }
        // Runs only after the report succeeds, so detail reflects the record after the report; any
        // exception skips this step and goes to failAction.
        detail.value = withContext(Dispatchers.IO) { fetchProjectDetail(api, id) }
    } catch (e: Exception) {
        failAction(onUnauthorized, error, e)
    } finally {
        // Cleared on every exit path, so busy is never left set.
        busy.value = false
    }
}
