/*
 * Suspending wrapper that returns the API's work overview unchanged, so callers need a coroutine.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal object HomeScreenWorkOverview {
    suspend fun invoke(api: CrmApi): CrmApi.WorkOverview {
        return api.workOverview()
    }
}
