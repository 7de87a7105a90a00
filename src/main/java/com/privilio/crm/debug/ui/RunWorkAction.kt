/*
 * Submits a work action with the trimmed reason and, when required, the uploaded files.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

suspend fun runWorkAction(api: CrmApi, kind: String, id: String, action: String, rev: Int, extra: JSONObject, reasonState: MutableState<String>, filesState: MutableState<List<SelectedTaskFile>>): JSONObject {
    // Files are uploaded only when resolving a case, and every other action sends an empty list.
    val files =
        if (kind == "cases" && action == "resolve") filesState.value.map { it.upload() }
        else emptyList()
    return api.workAction(kind, id, action, rev, reasonState.value.trim(), extra, files)
}
