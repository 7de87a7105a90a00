/*
 * Reads a picked file on the IO dispatcher and checks its extension and size; only then does it
 * resume the draft and pass the file out, and every failure is routed through handleError.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickCustomerAttachment(
    draft: PersistentDraft, context: Context, uri: Uri,
    setSelected: (SelectedTaskFile?) -> Unit, setInfo: (String?) -> Unit, setError: (String?) -> Unit, setBusy: (Boolean) -> Unit, onUnauthorized: () -> Unit
) {
    try {
        val file = withContext(Dispatchers.IO) { readSelectedFile(context, uri) }
        // The extension is matched case-insensitively, so "Report.PDF" gives "pdf".
        if (file.filename.substringAfterLast('.', "").lowercase() !in customerAttachmentExtensions) throw IllegalStateException("客户附件仅支持 PDF、Word、Excel 和图片")
        if (file.size > MAX_CUSTOMER_ATTACHMENT_BYTES) throw IllegalStateException("客户附件不能超过 10MB")
        // Runs only after both checks pass, so a rejected file never reaches resume or
        // setSelected.
        draft.resume()
        setSelected(file)
        setInfo(if (file.compressed) "图片已自动压缩" else null)
    } catch (e: Exception) {
        handleError(onUnauthorized, setError, e, "读取附件失败")
    } finally {
        // Runs on both success and failure; this function never sets busy to true, so callers set
        // it before calling.
        setBusy(false)
    }
}

/** A 401 also calls onUnauthorized; the message shows either way. */
private fun handleError(onUnauthorized: () -> Unit, setError: (String?) -> Unit, e: Exception, fallback: String) {
    if (e is com.privilio.crm.debug.data.ApiException && e.code == 401) onUnauthorized()
    setError(e.message ?: fallback)
}
