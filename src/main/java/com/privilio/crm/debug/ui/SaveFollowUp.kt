/*
 * Saves a follow-up on the IO dispatcher and maps the outcome onto shared UI state. On success it
 * reports the returned id, stores a fresh idempotency key, clears the draft and calls onDone. A
 * 401 calls onUnauthorized, a 409 keeps the draft and shows a conflict message, and other
 * exceptions set the error text. The loading flag is reset whatever the outcome.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveFollowUp(
    draft: PersistentDraft,
    onDone: () -> Unit,
    onUnauthorized: () -> Unit,
    api: CrmApi,
    customerId: String,
    content: MutableState<String>,
    nextAction: MutableState<String>,
    dueDate: MutableState<String>,
    idemKey: MutableState<String>,
    opportunityEnabled: MutableState<Boolean>,
    opportunityId: MutableState<String>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val resp = withContext(Dispatchers.IO) {
            createFollowUpResult(
                api,
                customerId,
                content,
                nextAction,
                dueDate,
                idemKey,
                opportunityEnabled,
                opportunityId,
            )
        }
        val id = resp.id.orEmpty()
        info.value = "已保存 $id"
        // The key is replaced only after success, so a retry after a failure reuses the same key.
        idemKey.value = UUID.randomUUID().toString()
        draft.clear()
        onDone()
    } catch (e: ApiException) {
        if (e.code == 401) onUnauthorized() else if (e.code == 409) {
            error.value = "冲突(409)：草稿已保留，请确认后重试"
        } else error.value = e.message
    } catch (e: Exception) {
        error.value = e.message ?: "网络错误"
    } finally {
        loading.value = false
    }
}
