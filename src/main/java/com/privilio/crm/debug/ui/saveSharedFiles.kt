/*
 * Uploads pending shared files one at a time, always taking the head of sharedFilesState and
 * confirming each with isAttachmentListed before recording it. Each confirmed file moves into
 * uploadedIdsState, both lists are saved into the draft, then its local file is deleted. Any
 * failure stops the loop with the remaining files still pending.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveSharedFiles(
    draft: PersistentDraft,
    draftValue: JSONObject,
    onUnauthorized: () -> Unit,
    customerState: MutableState<CrmApi.Customer?>,
    sharedFilesState: MutableState<List<SelectedTaskFile>>,
    api: CrmApi,
    keyState: MutableState<String>,
    uploadedIdsState: MutableState<List<String>>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    val chosen = customerState.value
    try {
        // A missing customer throws here, and the catch below reports it like any other failure.
        val customer = chosen ?: error("请选择客户")
        if (sharedFilesState.value.isEmpty()) {
            messageState.value = "附件已保存到客户附件；文字请另行确认保存"
            return
        }
        // Each upload is confirmed by reading the attachment list back before the draft is updated.
        var file = sharedFilesState.value.first()
        var attachment = withContext(Dispatchers.IO) { uploadSharedFile(api, customer, file, keyState) }
        val listed = withContext(Dispatchers.IO) { isAttachmentListed(api, customer, attachment) }
        require(listed) { "上传后回读未确认，请重试；草稿保留" }
        while (true) {
            uploadedIdsState.value = uploadedIdsState.value + attachment.id
            sharedFilesState.value = sharedFilesState.value.drop(1)
            // Re-parsing the string copies draftValue, so put never modifies the caller's object.
            val updated = JSONObject(draftValue.toString())
                .put("files", draftFiles(sharedFilesState.value))
                .put("uploaded_ids", JSONArray(uploadedIdsState.value))
            draft.save(updated)
            // Deletion happens only after draft.save, so if the save throws, the local file is
            // kept.
            file.localFile.delete()
            if (sharedFilesState.value.isEmpty()) break
            file = sharedFilesState.value.first()
            attachment = withContext(Dispatchers.IO) { uploadSharedFile(api, customer, file, keyState) }
            val uploadedListed = withContext(Dispatchers.IO) { isAttachmentListed(api, customer, attachment) }
            require(uploadedListed) { "上传后回读未确认，请重试；草稿保留" }
        }
        messageState.value = "附件已保存到客户附件；文字请另行确认保存"
    } catch (throwable: Exception) {
        // A 401 also triggers onUnauthorized, and every failure still shows its message, or an
        // empty one if it has none.
        if (throwable is ApiException && throwable.code == 401) onUnauthorized()
        messageState.value = throwable.message.orEmpty()
    } finally {
        // Also runs after the early return for an empty list.
        busyState.value = false
    }
}
