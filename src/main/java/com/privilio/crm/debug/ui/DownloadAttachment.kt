/*
 * Two overloads hand an attachment download straight to the API: one for task attachments, one for
 * attachments of another work kind named by kind and id.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

suspend fun downloadAttachment(
    api: CrmApi,
    taskId: String,
    attachment: CrmApi.TaskAttachment
): CrmApi.DownloadedAttachment {
    return api.downloadTaskAttachment(taskId, attachment)
}

suspend fun downloadAttachment(api: CrmApi, kind: String, id: String, attachment: CrmApi.WorkAttachment): CrmApi.DownloadedAttachment {
    return api.downloadWorkAttachment(kind, id, attachment)
}
