package com.privilio.crm.debug.ui

import android.content.Context

import com.privilio.crm.debug.data.CrmApi

import java.io.File

suspend fun openAttachmentFile(
    context: Context,
    attachment: CrmApi.TaskAttachment,
    downloaded: CrmApi.DownloadedAttachment,
): File {
    // The id prefix gives attachments with different ids but the same filename distinct cache
    // names.
    val file = cacheAttachment(
        context,
        "${attachment.id}-${attachment.filename}",
        downloaded.bytes,
    )
    return file
}
