package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

internal suspend fun saveEditRequest(
    revision: Int?,
    api: CrmApi,
    taskId: String,
    extra: JSONObject,
    editFiles: MutableState<List<SelectedTaskFile>>,
): JSONObject {
    // A null revision throws NullPointerException here, before any file is uploaded.
    val rev = revision!!
    val editUploads = editFiles.value.map { it.upload() }
    return api.workAction("tasks", taskId, "edit", rev, payload = extra, files = editUploads)
}
