package com.privilio.crm.debug.data

import java.net.URLEncoder
import java.util.UUID
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class CrmApi(
    private val baseUrl: String,
    private val tokenStore: TokenStore,
    private val client: OkHttpClient = OkHttpClient(),
    private val onUnauthorized: (() -> Unit)? = null
) {
    private val json: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns true when a usable credential exists afterwards and false when the session is gone.
     * Errors other than 401/403 throw ApiException instead, so a temporary server failure never
     * clears stored credentials.
     */
    fun refreshIfNeeded(failedAccessToken: String?): Boolean {
        // Refreshes run one at a time under the shared session lock, so concurrent callers that
        // failed with the same token do not each spend the refresh token.
        synchronized(TokenStore.sessionLock) {
            // Another caller already replaced the token that failed.
            if (failedAccessToken != null && tokenStore.accessToken != failedAccessToken && !tokenStore.accessToken.isNullOrBlank()) {
                return true
            }
            // Token mode, unless only a session cookie is available.
            if (tokenStore.authMode != "cookie" && (!tokenStore.accessToken.isNullOrBlank() || tokenStore.sessionCookie.isNullOrBlank())) {
                // With no refresh token it returns false without clearing the store or calling
                // onUnauthorized.
                val refreshToken = tokenStore.refreshToken ?: return false
                val body = JSONObject().put("refresh_token", refreshToken).toString().toRequestBody(json)
                val request = Request.Builder().url(root() + "/api/v1/mobile/session/refresh").post(body).build()
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        val obj = JSONObject(text)
                        // getString throws if either field is missing. Both tokens are replaced,
                        // so the old refresh token is not reused.
                        tokenStore.accessToken = obj.getString("access_token")
                        tokenStore.refreshToken = obj.getString("refresh_token")
                        return true
                    }
                    // Only 401 and 403 count as a rejected session. Any other failure keeps the
                    // stored tokens.
                    if (response.code != 401 && response.code != 403) {
                        throw ApiException(response.code, "登录续期暂时失败，请稍后重试")
                    }
                    tokenStore.clear()
                    onUnauthorized?.invoke()
                    return false
                }
            }
            // Cookie mode: check that the session is still valid.
            if (!tokenStore.sessionCookie.isNullOrBlank()) {
                val request = Request.Builder().url(root() + "/api/v1/session").get().build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        return true
                    }
                    if (response.code != 401 && response.code != 403) {
                        throw ApiException(response.code, "会话暂时无法验证，请稍后重试")
                    }
                    tokenStore.clear()
                    onUnauthorized?.invoke()
                    return false
                }
            }
            // Reached when token mode does not apply and no session cookie is stored.
            return false
        }
    }

    fun listCustomers(query: String = "", page: Int = 1): List<Customer> {
        return listCustomerPage(query, page).items
    }

    fun listTaskCustomers(query: String = "", page: Int = 1): List<Customer> {
        return listCustomerPage(query, page, taskPicker = true).items
    }

    fun listCustomerPage(
        query: String = "",
        page: Int = 1,
        taskPicker: Boolean = false,
        includePool: Boolean = true
    ): CustomerPage {
        val q = query.trim()
        val path = buildString {
            append("/api/v1/customers?page=$page")
            // include_pool is sent only for the task picker, so includePool has no effect
            // otherwise.
            if (taskPicker) append("&include_pool=${if (includePool) 1 else 0}&task_picker=1")
            if (q.isNotEmpty()) append("&q=").append(URLEncoder.encode(q, Charsets.UTF_8.name()))
        }
        val obj = authedGet(path)
        val items = parseCustomerList(obj)
        return CustomerPage(
            items = items,
            total = obj.optInt("total", items.size),
            page = obj.optInt("page", page),
            pageSize = obj.optInt("pageSize", 25)
        )
    }
    fun customerPool(mode: String, query: String, page: Int) = authedGet("/api/v1/customer-pool?mode=$mode&page=$page&q=${URLEncoder.encode(query, "UTF-8")}")
    fun assignPoolCustomers(rows: JSONArray, owner: String, reason: String) = authedWrite("POST", "/api/v1/customer-pool/bulk-assign", JSONObject().put("customers", rows).put("owner_id", owner).put("reason", reason), null)

    /**
     * Each call gets a new random key unless the caller passes one. Two calls share a key only
     * when the caller supplies the same value.
     */
    fun createCustomer(name: String, shortName: String, contact: String, phone: String, region: String, source: String, notes: String, idempotencyKey: String = UUID.randomUUID().toString()): Customer {
        val data = authedWrite(
            "POST",
            "/api/v1/customers",
            JSONObject()
                .put("name", name).put("short_name", shortName).put("contact", contact).put("phone", phone)
                .put("region", region).put("level", "普通").put("customer_type", "普通客户").put("status", "意向客户")
                .put("source", source.ifBlank { "手机端新增" }).put("crm_notes", notes),
            idempotencyKey
        )
        // The customer may come at the top level or nested under data. Without either, this fails
        // as a 502.
        val customer = data.optJSONObject("customer") ?: data.optJSONObject("data")?.optJSONObject("customer") ?: throw ApiException(502, "服务器未返回新客户")
        return parseCustomer(customer)
    }

    fun getCustomer(id: String): CustomerDetail {
        val obj = authedGet("/api/v1/customers/${URLEncoder.encode(id, Charsets.UTF_8.name())}")
        // Three response shapes are accepted: a customer object, the customer fields at the top
        // level, or fields under data.
        val customerObj = if (obj.has("customer") && obj.opt("customer") is JSONObject) obj.getJSONObject("customer")
            else if (obj.has("id")) obj else obj.optJSONObject("data") ?: obj
        val customer = parseCustomer(customerObj)
        // Falls back to notes when crm_notes is absent, and to an empty string when both are
        // absent.
        val notes = customerObj.optString("crm_notes", customerObj.optString("notes"))
        val notesRich = customerObj.optString("crm_notes_rich")
        // Null when version is absent or JSON null. Plain optInt would turn that into 0.
        val version = if (customerObj.has("version") && !customerObj.isNull("version")) customerObj.optInt("version") else null
        val contacts = parseContacts(obj.optJSONArray("contacts") ?: customerObj.optJSONArray("contacts") ?: JSONArray())
        // An empty embedded list costs one more request. This also happens for a customer that
        // truly has no contacts.
        val effectiveContacts = if (contacts.isNotEmpty()) contacts else listCustomerContacts(id)
        val followUps = parseFollowUps(
            obj.optJSONArray("followups") ?: obj.optJSONArray("recent_followups") ?: customerObj.optJSONArray("followups") ?: JSONArray()
        )
        val effectiveFollowUps = if (followUps.isNotEmpty()) followUps else listFollowUps(id)
        return CustomerDetail(
            customer = customer,
            notes = notes,
            notesRich = notesRich,
            version = version,
            contacts = effectiveContacts,
            followUps = effectiveFollowUps
        )
    }

    fun updateCustomer(customerId: String, version: Int, name: String, shortName: String, contact: String, phone: String, mobile: String, email: String, region: String, address: String, industry: String, crmNotes: String, crmNotesRich: String = "", idempotencyKey: String = UUID.randomUUID().toString()): CustomerDetail {
        val encoded = URLEncoder.encode(customerId, Charsets.UTF_8.name())
        authedWrite(
            "PATCH",
            "/api/v1/customers/$encoded",
            JSONObject()
                .put("version", version)
                .put("name", name)
                .put("short_name", shortName)
                .put("contact", contact)
                .put("phone", phone)
                .put("mobile", mobile)
                .put("email", email)
                .put("region", region)
                .put("address", address)
                .put("industry", industry)
                .put("crm_notes", crmNotes)
                .put("crm_notes_rich", crmNotesRich),
            idempotencyKey
        )
        // The second read returns the server's new version, which the next PATCH needs.
        return getCustomer(customerId)
    }

    /**
     * crm_notes_rich is always sent, so leaving out crmNotesRich writes an empty string over it.
     */
    fun updateCustomerNotes(customerId: String, version: Int, crmNotes: String, crmNotesRich: String = "", idempotencyKey: String = UUID.randomUUID().toString()): CustomerDetail {
        val encoded = URLEncoder.encode(customerId, Charsets.UTF_8.name())
        authedWrite(
            "PATCH",
            "/api/v1/customers/$encoded",
            JSONObject()
                .put("version", version)
                .put("crm_notes", crmNotes)
                .put("crm_notes_rich", crmNotesRich),
            idempotencyKey
        )
        return getCustomer(customerId)
    }

    fun updateCustomerRichNotes(customerId: String, version: Int, crmNotesRich: String, idempotencyKey: String = UUID.randomUUID().toString()): CustomerDetail {
        val encoded = URLEncoder.encode(customerId, Charsets.UTF_8.name())
        // Only the rich notes change here. crm_notes is not sent.
        authedWrite("PATCH", "/api/v1/customers/$encoded", JSONObject().put("version", version).put("crm_notes_rich", crmNotesRich), idempotencyKey)
        return getCustomer(customerId)
    }

    fun createContact(customerId: String, name: String, department: String, jobTitle: String, phone: String, mobile: String, email: String, notes: String, idempotencyKey: String = UUID.randomUUID().toString()): Contact {
        // The contact's name is sent as title. The role, source and language fields get fixed
        // defaults.
        val data = authedWrite(
            "POST",
            "/api/v1/work/contacts",
            JSONObject()
                .put("title", name)
                .put("customer_id", customerId)
                .put("department", department)
                .put("job_title", jobTitle)
                .put("business_role", "日常联系人")
                .put("decision_role", "待核实")
                .put("influence_level", "待核实")
                .put("primary_contact", false)
                .put("phone", phone)
                .put("mobile", mobile)
                .put("wechat", "")
                .put("email", email)
                .put("preferred_contact_method", "待核实")
                .put("preferred_contact_time", "")
                .put("language", "中文")
                .put("contact_source", "人工登记")
                .put("source_reference", "安卓端客户档案")
                .put("notes", notes)
                .put("valid_until", ""),
            idempotencyKey
        )
        return parseContact(data.optJSONObject("record") ?: data)
    }

    fun listCustomerAttachments(customerId: String): List<CustomerAttachment> {
        val id = URLEncoder.encode(customerId, Charsets.UTF_8.name())
        val obj = authedGet("/api/v1/customers/$id/attachments")
        val arr = obj.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<CustomerAttachment>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped rather than failing the list.
            val item = arr.optJSONObject(i) ?: continue
            items.add(
                CustomerAttachment(
                    id = item.optString("id"),
                    category = item.optString("category"),
                    filename = item.optString("filename"),
                    mime = item.optString("mime", "application/octet-stream"),
                    size = item.optLong("size"),
                    createdAt = item.optString("created_at"),
                    uploaderName = item.optString("uploader_name")
                )
            )
        }
        return items
    }

}
