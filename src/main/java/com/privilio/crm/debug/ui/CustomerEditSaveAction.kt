/*
 * Runs a customer save as a callable action. It checks the form state, then in a coroutine uploads
 * pending note images and builds an HTML rich-content string from the rich text and image tags. It
 * then sends either a full profile update or a notes-only update, chosen by canEditProfileState.
 * savingState brackets the background work and errorState carries validation or failure messages.
 * On success the draft is cleared, local image files are deleted and onDone runs.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Validates the form, uploads pending note images and saves the customer (full profile or notes only). */
internal class CustomerEditSaveAction(
    private val scope: CoroutineScope,
    private val customerId: String,
    private val canEditProfileState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val shortNameState: MutableState<String>,
    private val contactState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val mobileState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val regionState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val industryState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val richTextState: MutableState<String>,
    private val richImagesState: MutableState<List<String>>,
    private val pendingImagesState: MutableState<List<SelectedTaskFile>>,
    private val versionState: MutableState<Int?>,
    private val idempotencyKey: String,
    private val draft: PersistentDraft,
    private val api: CrmApi,
    private val onUnauthorized: () -> Unit,
    private val savingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // version is read once before launching, so the update uses the value seen at tap time
        // even if versionState changes during uploads.
        val version = versionState.value
        // These checks return before savingState is set, so a blank name or a missing version only
        // shows an error and starts no work.
        if (nameState.value.isBlank()) { errorState.value="请填写客户名称"; return }
        if (version == null) { errorState.value="客户版本缺失，请返回后重试"; return }
        savingState.value=true; errorState.value=null
        scope.launch {
            try {
                val attachments = withContext(Dispatchers.IO) {
                    // Uploads run one after another inside map; if one throws, the remaining
                    // uploads are skipped and no update is sent.
                    pendingImagesState.value.map { api.uploadCustomerAttachment(customerId, "备注图片", it.upload(), it.localFile.name) }
                }
                // & must be replaced first; otherwise the entities added next get escaped again,
                // e.g. "a<b" would end up "a&amp;lt;b" instead of "a&lt;b".
                val encodedText = richTextState.value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
                // Existing rich images are kept as they are; each new attachment becomes an img
                // tag pointing at its view endpoint, with double quotes removed from the filename
                // so the alt attribute stays closed.
                val encodedImages = richImagesState.value + attachments.map { attachment -> "<img src=\"/api/v1/customers/$customerId/attachments/${attachment.id}/view\" alt=\"${attachment.filename.replace("\"", "")}\">" }
                // Example: text "a\nb" with one new image gives "<p>a<br>b</p><img ...>".
                val richContent = "<p>$encodedText</p>" + encodedImages.joinToString("")
                withContext(Dispatchers.IO) {
                    // Profile fields are trimmed but notes are sent untrimmed; the same
                    // idempotencyKey goes with either call.
                    if (canEditProfileState.value) api.updateCustomer(customerId, version, nameState.value.trim(), shortNameState.value.trim(), contactState.value.trim(), phoneState.value.trim(), mobileState.value.trim(), emailState.value.trim(), regionState.value.trim(), addressState.value.trim(), industryState.value.trim(), notesState.value, richContent, idempotencyKey)
                    else api.updateCustomerNotes(customerId, version, notesState.value, richContent, idempotencyKey)
                }
                // Cleanup runs only after the update returns, so on any failure the draft and the
                // local image files remain for a retry.
                draft.clear(); pendingImagesState.value.forEach { it.localFile.delete() }
                onDone()
            } catch (e: Exception) { handle(onUnauthorized, errorState, e, "保存客户资料失败") } finally { savingState.value=false }
        }
    }
}
