/*
 * Passes the plan, action and note unchanged to api.planAction and returns its JSON reply.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject

internal fun plansScreenApplyActionResponse(
    api: CrmApi,
    plan: CrmApi.Plan,
    action: String,
    note: String,
): JSONObject {
    return api.planAction(plan, action, note)
}
