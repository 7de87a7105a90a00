package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

/**
 * A null revision throws NullPointerException; the trimmed reason goes with "assign".
 */
internal suspend fun transferTaskRequest(
    api: CrmApi,
    taskId: String,
    revision: Int?,
    extra: JSONObject,
    transferReason: MutableState<String>,
): JSONObject =
    api.workAction("tasks", taskId, "assign", revision!!, transferReason.value.trim(), extra)
