/*
 * Asks the API whether the chosen customer supports manual communication, by customer id.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal suspend fun isManualCommunicationSupported(api: CrmApi, chosen: CrmApi.Customer): Boolean {
    return api.manualCommunicationSupported(chosen.id)
}
