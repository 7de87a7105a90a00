/*
 * Uploads the selected file as a customer attachment in the given scope, then clears the draft,
 * deletes the local copy, resets the selection and reloads the list. The busy and error states
 * bracket the work so the screen can block input and show failures.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SendAttachmentAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val selected: androidx.compose.runtime.MutableState<SelectedTaskFile?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val draft: PersistentDraft,
    private val api: CrmApi,
    private val customerId: String,
    private val category: androidx.compose.runtime.MutableState<String>,
    private val info: androidx.compose.runtime.MutableState<String>,
    private val items: androidx.compose.runtime.MutableState<List<CrmApi.CustomerAttachment>>,
    private val onUnauthorized: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // With no file selected, nothing runs and busy stays unchanged.
        val file = selected.value ?: return
        busy.value = true
        error.value = null
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.uploadCustomerAttachment(customerId, category.value, file.upload(), file.localFile.name)
                }
                // Cleanup runs only after the upload returns without throwing, so a failed upload
                // keeps the draft and local file for another try.
                draft.clear()
                file.localFile.delete()
                selected.value = null
                info.value = "附件已上传"
                items.value = withContext(Dispatchers.IO) { api.listCustomerAttachments(customerId) }
            } catch (exception: Exception) {
                // Any exception, including one from the list reload, goes to handle with a failure
                // message.
                handle(onUnauthorized, error, exception, "上传附件失败")
            } finally {
                // Clears busy on both success and failure.
                busy.value = false
            }
        }
    }
}
