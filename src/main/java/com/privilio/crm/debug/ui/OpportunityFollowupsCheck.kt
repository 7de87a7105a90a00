/*
 * Asks the API whether opportunity follow-ups are enabled for one customer.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

suspend fun opportunityFollowupsCheck(api: CrmApi, customerId: String): Boolean {
    return api.opportunityFollowupsEnabled(customerId)
}
