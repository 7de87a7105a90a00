/*
 * Suspends while the API looks up one work detail by kind and id.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

suspend fun fetchWorkDetail(api: CrmApi, kind: String, id: String): CrmApi.WorkDetail =
    api.getWorkDetail(kind, id)
