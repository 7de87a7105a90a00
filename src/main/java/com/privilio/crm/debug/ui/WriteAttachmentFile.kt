/*
 * Saves downloaded attachment bytes to the given file, replacing any existing content.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi
import java.io.File

fun writeAttachmentFile(output: File, fileData: CrmApi.DownloadedAttachment) {
    output.writeBytes(fileData.bytes)
}
