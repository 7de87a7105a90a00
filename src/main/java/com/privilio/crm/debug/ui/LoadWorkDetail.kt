/*
 * Fetches the detail record for a work item directly from the API.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

suspend fun loadWorkDetail(api: CrmApi, kind: String, id: String): CrmApi.WorkDetail {
    return api.getWorkDetail(kind, id)
}
