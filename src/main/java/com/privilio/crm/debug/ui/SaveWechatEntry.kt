/*
 * Saves a manually entered chat follow-up for the selected customer. It first reads the customer's
 * existing follow-ups and skips the submit when one already matches. A detected duplicate and a
 * real save end the same way: the entry is marked saved, and the draft and WechatShare are
 * cleared. On failure the draft stays and the error text becomes the message. matchesFollowUp is
 * the comparison behind the duplicate check.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CoroutineScope.saveWechatEntry(
    draft: PersistentDraft,
    onUnauthorized: () -> Unit,
    customerState: MutableState<CrmApi.Customer?>,
    timeState: MutableState<String>,
    contentState: MutableState<String>,
    uploadedIdsState: MutableState<List<String>>,
    api: CrmApi,
    messageState: MutableState<String>,
    savedState: MutableState<Boolean>,
    keyState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        // error() throws with this text. The catch below turns it into the shown message.
        val customer = customerState.value ?: error("请选择客户")
        // An unparsable time throws here. The normalized string feeds the body, the communication
        // data and the duplicate check alike.
        val occurredAt = OffsetDateTime.parse(timeState.value).toString()
        val body = "【微信沟通·人工录入】\n沟通时间：" + occurredAt + "\n人工确认：已核对\n" +
            contentState.value.trim()
        val communication = JSONObject()
            .put("source", "wechat_manual")
            .put("occurred_at", occurredAt)
            .put("attachment_ids", JSONArray(uploadedIdsState.value))
        val existing = withContext(Dispatchers.IO) { api.listFollowUps(customer.id) }
        // An entry with the same content, source, time and attachments is treated as already saved.
        val duplicate = existing.any { it.matchesFollowUp(body, this, occurredAt, uploadedIdsState) }
        if (duplicate) {
            messageState.value = "检测到相同客户、时间和内容，已阻止重复保存"
            // A duplicate counts as saved, so the draft is discarded just as after a real submit.
            savedState.value = true
            draft.clear()
            WechatShare.clear()
            return
        }
        withContext(Dispatchers.IO) {
            submitFollowUp(api, customer, body, communication, keyState, this, occurredAt, uploadedIdsState)
        }
        savedState.value = true
        messageState.value = "沟通记录已保存并回读确认"
        draft.clear()
        WechatShare.clear()
    } catch (error: Exception) {
        if (error is ApiException && error.code == 401) onUnauthorized()
        // The fallback text is used only when the exception carries no message. This path leaves
        // the draft intact.
        messageState.value = error.message ?: "保存失败，草稿保留"
    } finally {
        busyState.value = false
    }
}

/** A follow-up saved from this entry: the same content, source, instant and attachment ids. */
internal fun CrmApi.FollowUp.matchesFollowUp(
    text: String,
    scope: CoroutineScope,
    stamp: String,
    uploadedIdsState: MutableState<List<String>>
): Boolean {
    // Entries without communication data or an attachment_ids array never match.
    val raw = communication ?: return false
    val savedIds = raw.optJSONArray("attachment_ids") ?: return false
    return content == text &&
        raw.optString("source") == "wechat_manual" &&
        runCatching {
            OffsetDateTime.parse(raw.optString("occurred_at")).toInstant()
                .equals(OffsetDateTime.parse(stamp).toInstant())
        }.getOrDefault(false) &&
        (0 until savedIds.length()).map(savedIds::getString) ==
        uploadedIdsState.value
}
