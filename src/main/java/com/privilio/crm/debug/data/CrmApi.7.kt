package com.privilio.crm.debug.data

import org.json.JSONObject
import okhttp3.RequestBody
import java.io.File

class CrmApi(
    private val baseUrlProvider: () -> String,
    private val tokenStore: TokenStore,
    private val onUnauthorized: (() -> Unit)? = null,
) {
    data class CurrentUser(
        val id: String,
        val name: String,
        val role: String,
        val jobRole: String = "",
        val modules: Set<String>? = null,
    ) {
        /**
         * Either field equal to "manager" is enough.
         */
        fun isManager(): Boolean = role == "manager" || jobRole == "manager"
    }

    data class AssignableUser(
        val id: String,
        val name: String,
        val role: String = "",
        val jobRole: String = "",
        val taskAssignable: Boolean = true,
        val taskPermissionNote: String = "",
    )

    data class Contact(
        val id: String,
        val name: String,
        val phone: String = "",
        val title: String = "",
        val department: String = "",
        val mobile: String = "",
        val email: String = "",
    )

    data class AttachmentUpload(
        val filename: String,
        val content: String = "",
        val file: File? = null,
    )

    private fun authedJson(
        method: String,
        path: String,
        body: JSONObject? = null,
        idempotencyKey: String? = null,
        requestBody: RequestBody? = null,
    ): JSONObject {
        var accessToken = tokenStore.getAccessToken()
        var response = authedJsonCall(this, path, idempotencyKey, method, requestBody, body, accessToken)
        if (response.code == 401) {
            val retrySucceeded = try {
                refreshIfNeeded(accessToken)
            } catch (e: Exception) {
                // Close the first response before rethrowing, because the use block below is never
                // reached and would otherwise not close it.
                response.close()
                throw e
            }
            // Only one retry is made. If refresh reports failure, the original 401 response falls
            // through to the handling below.
            if (retrySucceeded) {
                accessToken = tokenStore.getAccessToken()
                // Close the first response before replacing it, since use only closes the final
                // one.
                response.close()
                response = authedJsonCall(this, path, idempotencyKey, method, requestBody, body, accessToken)
            }
        }
        return response.use { resp ->
            val text = resp.body?.string()
            // An empty or non-JSON body becomes an empty object, so the default error messages
            // below apply.
            val json = try {
                JSONObject(text.orEmpty())
            } catch (_: Throwable) {
                JSONObject()
            }
            if (resp.code == 401) {
                // 刷新后仍 401：刷新令牌也失效。清会话并通知上层跳回登录。
                tokenStore.clear()
                onUnauthorized?.invoke()
                throw ApiException(401, json.optString("error", "请重新登录"))
            }
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, json.optString("error", "请求失败"))
            }
            json
        }
    }

}
