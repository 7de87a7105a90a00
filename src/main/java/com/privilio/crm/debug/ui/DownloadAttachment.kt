package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

suspend fun downloadAttachment(
    api: CrmApi,
    taskId: String,
    attachment: CrmApi.TaskAttachment
): CrmApi.DownloadedAttachment {
    // Any exception from the API call propagates to the caller.
    return api.downloadTaskAttachment(taskId, attachment)
}
