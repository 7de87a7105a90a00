/*
 * Loads one project's detail through the generic work-detail call under the projects collection.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal suspend fun fetchProjectDetail(api: CrmApi, id: String): CrmApi.WorkDetail =
    api.getWorkDetail("projects", id)
