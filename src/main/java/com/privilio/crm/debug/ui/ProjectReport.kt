/*
 * Sends the project's report action with snapshot d's revision and the body as extra fields; a
 * null revision throws before any request is sent.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

import org.json.JSONObject

internal suspend fun reportProject(api: CrmApi, id: String, d: CrmApi.WorkDetail, body: JSONObject): JSONObject {
    val revision = d.record.revision ?: error("项目版本缺失，请刷新后重试")
    return api.workAction("projects", id, "report", revision, extra = body)
}
