/*
 * Confirms an uploaded attachment by fetching the customer's attachment list and matching its id.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal suspend fun isAttachmentListed(api: CrmApi, chosen: CrmApi.Customer, attachment: CrmApi.CustomerAttachment): Boolean {
    return api.listCustomerAttachments(chosen.id).any { it.id == attachment.id }
}
