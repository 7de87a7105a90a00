/*
 * Blocking client for a CRM server's JSON API, built on one OkHttp client whose calls all run on
 * the calling thread through execute(). Session state lives in TokenStore: mobile login stores
 * bearer tokens, web login relies on the cookie jar to keep the crm_session value, and the
 * interceptors and request builders read that state at send time. Most endpoint methods go through
 * authedJson or authedBytes; on a 401 these call refreshIfNeeded, resend once, and on a second 401
 * clear the session and call onUnauthorized. Attachments are either streamed inline as Base64
 * inside the JSON body or first staged in chunks through upload sessions, with progress published
 * in uploadProgress. Small parse helpers turn loosely shaped JSON into the nested data classes.
 */
package com.privilio.crm.debug.data

import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * tokenStore is where all session state is kept: the cookie jar, both interceptors and every
 * request read it when a request is sent, so a new baseUrl or new tokens apply to the next request
 * without rebuilding the client. onUnauthorized runs on the calling thread whenever the session is
 * given up. That happens when a refresh is rejected or when a 401 is still returned after a
 * refresh. When it is raised from refreshIfNeeded, it runs while TokenStore.sessionLock is held.
 */
class CrmApi(private val tokenStore: TokenStore, private val onUnauthorized: (() -> Unit)? = null) {
    /**
     * Only resumableBody sets this, while it sends chunks for one file at a time. It is reset to
     * null when staging finishes, fails or falls back to an inline body, so a non-null value
     * always describes the file currently being staged.
     */
    val uploadProgress = MutableStateFlow<UploadProgress?>(null)
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Only the crm_session cookie is kept, and only its value; other cookies are dropped. On the
     * way out, one cookie is rebuilt for whatever host is being called, so the session follows
     * changes to baseUrl.
     */
    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // webCookieLogin depends on this line having stored the cookie while its login
            // response was being processed.
            cookies.firstOrNull { it.name == "crm_session" }?.let { tokenStore.sessionCookie = it.value }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val sessionCookie = tokenStore.sessionCookie ?: return emptyList()
            val host = url.host
            // IP 地址和 localhost 使用 host-only Cookie，其他主机使用域 Cookie。
            val cookie = Cookie.Builder()
                .name("crm_session")
                .value(sessionCookie)
                .path("/")
                .apply {
                    // A host made of four dot-separated groups of one to three digits, or
                    // localhost, gets a host-only cookie. Any other host, IPv6 literals included,
                    // gets a domain cookie, which also matches that host's subdomains.
                    if (host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")) || host == "localhost") hostOnlyDomain(host)
                    else domain(host)
                }
                .build()
            return listOf(cookie)
        }
    }

    /**
     * This interceptor is added before retryInterceptor, so the headers are set once and every
     * retry resends the same rewritten request.
     */
    private val originInterceptor = Interceptor { chain ->
        // Origin/Referer 使用当前登录的 CRM 站点根地址。
        val base = root()
        chain.proceed(
            chain.request().newBuilder()
                .header("Origin", base)
                .header("Referer", "$base/")
                .build(),
        )
    }

    /**
     * At most three attempts are made, and only for a GET or a request that carries an
     * Idempotency-Key. A 502, 503 or 504 response, or an IOException, leads to another try after
     * 350 ms and then after 1000 ms. The third attempt's response is returned whatever its code,
     * and its IOException is rethrown. The sleeps block the calling thread, adding up to 1.35 s
     * before the last attempt.
     */
    private val retryInterceptor = Interceptor { chain ->
        val request = chain.request()
        val eligibleForRetry = request.method == "GET" || request.header("Idempotency-Key") != null
        if (!eligibleForRetry) return@Interceptor chain.proceed(request)
        var lastError: IOException? = null
        repeat(3) { attempt ->
            try {
                val response = chain.proceed(request)
                // Each discarded gateway response is closed so its connection can be released
                // before the next attempt.
                if (response.code !in setOf(502, 503, 504) || attempt == 2) return@Interceptor response
                response.close()
            } catch (error: IOException) {
                lastError = error
                if (attempt == 2) throw error
            }
            Thread.sleep(if (attempt == 0) 350L else 1_000L)
        }
        throw lastError ?: IOException("请求重试失败")
    }

    /**
     * Application interceptors run in the order they were added, so Origin and Referer are stamped
     * before the retry loop; the cookie jar is consulted again on every attempt.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(originInterceptor)
        .addInterceptor(retryInterceptor)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Trailing slashes are removed so that paths starting with '/' join cleanly; a base ending in
     * "/crm/" becomes one ending in "/crm".
     */
    private fun root(): String = tokenStore.baseUrl.trimEnd('/')

    /**
     * done is sent as 1 or 0, and group is appended to the query as given, without encoding.
     */
    fun personalItems(done: Boolean = false, page: Int = 1, group: String = "all"): JSONObject = authedJson("GET", "/api/v1/personal-items?done=${if (done) 1 else 0}&page=$page&group=$group", null, null)

    fun personalAlerts(): JSONObject = authedJson("GET", "/api/v1/personal-items/alerts", null, null)

    fun personalSchedule(): JSONObject = authedJson("GET", "/api/v1/personal-items/schedule", null, null)

    /**
     * personalChanged(id) runs only after block returns normally. If the request throws, only
     * beginPersonalMutation has been called.
     */
    private fun personalMutation(id: String, block: () -> JSONObject): JSONObject {
        tokenStore.beginPersonalMutation()
        return block().also { tokenStore.personalChanged(id) }
    }

    /**
     * The presence of revision selects the mode. With it, the item is updated by a PUT to
     * /personal-items/{id}; without it, a POST to /personal-items creates one. Either way body
     * must hold an id, because getString throws before any request is made.
     */
    fun savePersonalItem(body: JSONObject): JSONObject = personalMutation(body.getString("id")) { authedJson(if (body.has("revision")) "PUT" else "POST", "/api/v1/personal-items" + if (body.has("revision")) "/${body.getString("id")}" else "", body, null) }

    fun readPersonalItem(id: String): JSONObject = personalMutation(id) { authedJson("POST", "/api/v1/personal-items/$id/read", JSONObject(), null) }

    /**
     * The revision travels in the DELETE body, which authedJsonCall attaches whenever a body is
     * given.
     */
    fun deletePersonalItem(id: String, revision: Int): JSONObject = personalMutation(id) { authedJson("DELETE", "/api/v1/personal-items/$id", JSONObject().put("revision", revision), null) }

    fun snoozePersonalItem(id: String, revision: Int, until: String): JSONObject = personalMutation(id) { authedJson("POST", "/api/v1/personal-items/$id/snooze", JSONObject().put("revision", revision).put("until", until), null) }

    /**
     * The same request body is offered to both endpoints. A body made from a String can be written
     * more than once, so the fallback can reuse it.
     */
    fun login(username: String, password: String): Session {
        val body = JSONObject().put("username", username).put("password", password).toString().toRequestBody(json)
        val mobileSession = tryMobileLogin(body)
        if (mobileSession != null) return mobileSession

        // 移动端会话不可用时，回退到 Web Cookie 登录链路。
        return webCookieLogin(body)
    }

    /**
     * Returns null to ask for the cookie fallback, a Session on success, and throws ApiException
     * when the server's answer is final. The body is parsed before the status checks so its error
     * message is available to them; an empty or unparsable body reads as an empty object with an
     * empty message.
     */
    private fun tryMobileLogin(body: okhttp3.RequestBody): Session? {
        val request = Request.Builder()
            .url("${root()}/api/v1/mobile/session")
            .header("X-App-Id", "YOUR_APP_ID")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            val payload = runCatching { JSONObject(raw.orEmpty()) }.getOrDefault(JSONObject())
            val message = payload.optString("error")
            // A 404 means the mobile endpoint does not exist, so the cookie login is tried.
            if (response.code == 404) return null
            // 401 仅在提示“重新登录”或“Not Found”时回退；
            // 其他 401 和 403 来源校验属于真实结果，直接报错。
            if (response.code == 401 && (message.contains("重新登录") || message.contains("Not Found"))) return null
            if (response.code == 403 && message.contains("来源")) throw ApiException(response.code, message.ifBlank { "请求来源校验失败" })
            // Of the remaining failures, 401 and 403 are final. Any other code, such as 500, falls
            // back to the cookie login; this POST carries no Idempotency-Key, so the interceptor
            // did not retry it.
            if (!response.isSuccessful) {
                if (response.code == 401 || response.code == 403) throw ApiException(response.code, message.ifBlank { "登录失败" })
                return null
            }
            // A success without access_token also falls back. When access_token is present but
            // refresh_token or user is missing, getString throws JSONException.
            if (!payload.has("access_token")) return null
            val accessToken = payload.getString("access_token")
            val refreshToken = payload.getString("refresh_token")
            val user = payload.getJSONObject("user")
            tokenStore.resetPersonalReminders()
            tokenStore.accessToken = accessToken
            tokenStore.refreshToken = refreshToken
            // The cookie jar may have stored a crm_session cookie from this very response.
            // Clearing it makes later requests carry only the bearer token.
            tokenStore.sessionCookie = null
            tokenStore.authMode = "bearer"
            // The name falls back to username only when the name key is absent.
            return Session(accessToken, refreshToken, user.optString("name", user.optString("username")), user.optString("role"))
        }
    }

    /**
     * Login succeeds only if the server's crm_session cookie reached the cookie jar. A 2xx without
     * it is reported as a locally made 500, because every later request depends on that cookie.
     */
    private fun webCookieLogin(body: okhttp3.RequestBody): Session {
        val request = Request.Builder().url("${root()}/api/v1/session").post(body).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string()
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) throw ApiException(response.code, json.optString("error", "登录失败"))
            if (tokenStore.sessionCookie.isNullOrBlank()) throw ApiException(500, "登录成功但未收到会话 Cookie，请检查服务地址是否为 CRM 根域名")
            tokenStore.resetPersonalReminders()
            // Tokens are nulled so that authedJsonCall sends no Authorization header and
            // refreshIfNeeded takes its cookie branch.
            tokenStore.accessToken = null
            tokenStore.refreshToken = null
            tokenStore.authMode = "cookie"
            // The user may be nested under user or be the whole reply. If neither applies, the
            // whole object is used and the name falls back to a fixed label.
            val user = when {
                json.has("user") && json.get("user") is JSONObject -> json.getJSONObject("user")
                json.has("id") -> json
                json.optJSONObject("user") != null -> json.getJSONObject("user")
                else -> json
            }
            // In cookie mode the access and refresh tokens are empty strings.
            return Session("", "", user.optString("name", user.optString("username", "已登录")), user.optString("role"))
        }
    }

    /**
     * Both branches read credentials before tokenStore.clear(), because the cookie jar and the
     * Authorization header take them from tokenStore at send time. Exceptions are swallowed by
     * runCatching and non-2xx replies are only closed, so the local sign-out always happens. These
     * calls bypass authedJson, so a 401 here triggers no refresh.
     */
    fun logout() {
        if (tokenStore.authMode == "bearer") {
            val accessToken = tokenStore.accessToken
            val refreshToken = tokenStore.refreshToken
            // A missing refresh token is sent as an empty string.
            val body = JSONObject().put("refresh_token", refreshToken ?: "").toString().toRequestBody(json)
            val builder = Request.Builder().url("${root()}/api/v1/mobile/session").delete(body)
            if (!accessToken.isNullOrBlank()) builder.header("Authorization", "Bearer $accessToken")
            runCatching { client.newCall(builder.build()).execute().close() }
        } else {
            val request = Request.Builder().url("${root()}/api/v1/session").delete().build()
            runCatching { client.newCall(request).execute().close() }
        }
        tokenStore.clear()
    }


    /**
     * Returns true when the caller should resend its request once. Returns false when the session
     * is gone: either tokenStore has been cleared and onUnauthorized invoked, or there was nothing
     * to refresh. Throws ApiException on a transient server failure, keeping the credentials.
     * Everything runs under TokenStore.sessionLock, so concurrent 401s lead to only one refresh.
     */
    fun refreshIfNeeded(failedAccessToken: String?): Boolean {
        synchronized(TokenStore.sessionLock) {
            // Another caller already replaced the token that failed.
            if (failedAccessToken != null && tokenStore.accessToken != failedAccessToken && !tokenStore.accessToken.isNullOrBlank()) {
                // Example: two requests fail with token A. The first caller to take the lock
                // refreshes to token B. The second then finds B, which differs from A, and returns
                // true without refreshing again, so it resends with B.
                return true
            }
            // Token mode, unless only a session cookie is available.
            if (tokenStore.authMode != "cookie" && (!tokenStore.accessToken.isNullOrBlank() || tokenStore.sessionCookie.isNullOrBlank())) {
                // Without a refresh token there is nothing to renew; false is returned and
                // tokenStore is left as it is.
                val refreshToken = tokenStore.refreshToken ?: return false
                val body = JSONObject().put("refresh_token", refreshToken).toString().toRequestBody(json)
                val request = Request.Builder().url(root() + "/api/v1/mobile/session/refresh").post(body).build()
                // This call goes straight to the client, so a 401 here never re-enters
                // refreshIfNeeded. As a POST without Idempotency-Key, it is also never retried by
                // the interceptor.
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        // A 2xx body that is not JSON, or that lacks either token, throws
                        // JSONException; the callers' catch blocks let it pass through after
                        // closing their response.
                        val obj = JSONObject(text)
                        tokenStore.accessToken = obj.getString("access_token")
                        tokenStore.refreshToken = obj.getString("refresh_token")
                        return true
                    }
                    // Only 401 and 403 end the session. Other codes, such as 500, throw and keep
                    // the stored tokens for a later attempt.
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
                // Cookie mode has nothing to renew. A 2xx from /session means the cookie is still
                // accepted, so the caller resends once. As a GET, this check gets the
                // interceptor's gateway retries.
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
            // Reached only in cookie mode with no stored cookie; nothing is cleared and
            // onUnauthorized is not called here.
            return false
        }
    }

    fun listCustomers(query: String = "", page: Int = 1): List<Customer> {
        return listCustomerPage(query, page).items
    }

    /**
     * Same as listCustomers, but with task_picker=1 and include_pool=1.
     */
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
        // Example: query " acme co ", page 2, taskPicker true and includePool false give
        // /api/v1/customers?page=2&include_pool=0&task_picker=1&q=acme+co, because the query is
        // trimmed and URLEncoder turns spaces into '+'. include_pool is sent only together with
        // task_picker, and a blank query adds no q.
        val path = buildString {
            append("/api/v1/customers?page=$page")
            if (taskPicker) append("&include_pool=${if (includePool) 1 else 0}&task_picker=1")
            if (q.isNotEmpty()) append("&q=").append(URLEncoder.encode(q, Charsets.UTF_8.name()))
        }
        val obj = authedGet(path)
        val items = parseCustomerList(obj)
        // Missing paging fields fall back to the number of items, the requested page and a page
        // size of 25.
        return CustomerPage(
            items = items,
            total = obj.optInt("total", items.size),
            page = obj.optInt("page", page),
            pageSize = obj.optInt("pageSize", 25)
        )
    }
    /**
     * Returns the raw JSON; only query is URL-encoded.
     */
    fun customerPool(mode: String, query: String, page: Int) = authedGet("/api/v1/customer-pool?mode=$mode&page=$page&q=${URLEncoder.encode(query, "UTF-8")}")
    /**
     * rows is sent as given under customers. The request carries no Idempotency-Key, so the
     * interceptor never resends it.
     */
    fun assignPoolCustomers(rows: JSONArray, owner: String, reason: String) = authedWrite("POST", "/api/v1/customer-pool/bulk-assign", JSONObject().put("customers", rows).put("owner_id", owner).put("reason", reason), null)

    /**
     * Fixed level, customer_type and status values are always sent, and a blank source is replaced
     * by a fixed label. Passing the same idempotencyKey again repeats the same Idempotency-Key
     * header; the default makes a new key for each call.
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
        // The new record may be under customer or under data.customer. If neither exists, the call
        // throws an ApiException with a 502 made locally.
        val customer = data.optJSONObject("customer") ?: data.optJSONObject("data")?.optJSONObject("customer") ?: throw ApiException(502, "服务器未返回新客户")
        return parseCustomer(customer)
    }

    fun getCustomer(id: String): CustomerDetail {
        val obj = authedGet("/api/v1/customers/${URLEncoder.encode(id, Charsets.UTF_8.name())}")
        // The customer may be wrapped in customer, be the top-level object when it has an id, or
        // sit under data; otherwise the top-level object is used.
        val customerObj = if (obj.has("customer") && obj.opt("customer") is JSONObject) obj.getJSONObject("customer")
            else if (obj.has("id")) obj else obj.optJSONObject("data") ?: obj
        val customer = parseCustomer(customerObj)
        val notes = customerObj.optString("crm_notes", customerObj.optString("notes"))
        val notesRich = customerObj.optString("crm_notes_rich")
        // version stays null when it is absent or JSON null, instead of reading as 0 through
        // optInt.
        val version = if (customerObj.has("version") && !customerObj.isNull("version")) customerObj.optInt("version") else null
        val contacts = parseContacts(obj.optJSONArray("contacts") ?: customerObj.optJSONArray("contacts") ?: JSONArray())
        // An empty contacts list, whether the key is missing or the server sent an empty array,
        // costs a second request to the work contacts endpoint. The same holds for follow-ups
        // below, so one call can make up to three requests.
        val effectiveContacts = if (contacts.isNotEmpty()) contacts else listCustomerContacts(id)
        val followUps = parseFollowUps(
            obj.optJSONArray("followups") ?: obj.optJSONArray("recent_followups") ?: customerObj.optJSONArray("followups") ?: JSONArray()
        )
        val effectiveFollowUps = if (followUps.isNotEmpty()) followUps else listFollowUps(id)
        return CustomerDetail(
            customer = customer,
            crmNotes = notes,
            crmNotesRich = notesRich,
            version = version,
            contacts = effectiveContacts,
            recentFollowUps = effectiveFollowUps
        )
    }

    /**
     * Every field is sent, blanks included. The result is re-read with getCustomer rather than
     * taken from the PATCH reply, so the caller gets the server's current version for its next
     * edit.
     */
    fun updateCustomer(customerId: String, version: Int, name: String, shortName: String, contact: String, phone: String, mobile: String, email: String, region: String, address: String, industry: String, crmNotes: String, crmNotesRich: String = "", idempotencyKey: String = UUID.randomUUID().toString()): CustomerDetail {
        val encoded = URLEncoder.encode(customerId, Charsets.UTF_8.name())
        // The key makes this PATCH eligible for the interceptor's gateway retries.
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
        return getCustomer(customerId)
    }

    /**
     * Sends only version and both forms of the notes; crmNotesRich defaults to an empty string,
     * which is sent as well.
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

    /**
     * Only the rich notes change; crm_notes is left out of the body.
     */
    fun updateCustomerRichNotes(customerId: String, version: Int, crmNotesRich: String, idempotencyKey: String = UUID.randomUUID().toString()): CustomerDetail {
        val encoded = URLEncoder.encode(customerId, Charsets.UTF_8.name())
        authedWrite("PATCH", "/api/v1/customers/$encoded", JSONObject().put("version", version).put("crm_notes_rich", crmNotesRich), idempotencyKey)
        return getCustomer(customerId)
    }

    /**
     * The contact's name is sent as title, which parseContact reads first. The role, decision,
     * language and source fields get fixed values, and primary_contact is false.
     */
    fun createContact(customerId: String, name: String, department: String, jobTitle: String, phone: String, mobile: String, email: String, notes: String, idempotencyKey: String = UUID.randomUUID().toString()): Contact {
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
        // The created contact may be under record or be the whole reply.
        return parseContact(data.optJSONObject("record") ?: data)
    }

    fun listCustomerAttachments(customerId: String): List<CustomerAttachment> {
        val id = URLEncoder.encode(customerId, Charsets.UTF_8.name())
        val obj = authedGet("/api/v1/customers/$id/attachments")
        // Entries that are not objects are skipped, and mime defaults to application/octet-stream.
        val arr = obj.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<CustomerAttachment>()
        for (i in 0 until arr.length()) {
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


    /** Uploads one attachment to a customer; the staged upload is cleaned up once the request succeeds. */
    @Throws(Throwable::class)
    fun uploadCustomerAttachment(
        customerId: String,
        category: String,
        file: AttachmentUpload,
        idempotencyKey: String = UUID.randomUUID().toString()
    ): CustomerAttachment {
        // array is false, so the single file's entry is merged into the top level next to category
        // rather than placed in an attachments array. That entry is upload_id after staging, or
        // filename and content when the file is inlined.
        val enc = URLEncoder.encode(customerId, "utf-8")
        val fields = JSONObject().put("category", category)
        val j = authedJson(
            "POST", "/api/v1/customers/$enc/attachments", fields, idempotencyKey,
            resumableBody(fields, listOf(file), "customers", array = false)
        )
        // Runs only if authedJson returned. When the request throws, the staged session is left on
        // the server.
        cleanupStagedUploads("customers", listOf(file))
        // The reply may wrap the record in attachment. Missing fields fall back to the requested
        // category and the local filename, and uploaderName stays empty.
        val a = j.optJSONObject("attachment") ?: j
        return CustomerAttachment(
            a.optString("id"),
            a.optString("category", category),
            a.optString("filename", file.filename),
            a.optString("mime", "application/octet-stream"),
            a.optLong("size"),
            a.optString("created_at")
        )
    }

    @Throws(Throwable::class)
    fun downloadCustomerAttachment(
        customerId: String,
        attachment: CustomerAttachment
    ): DownloadedAttachment {
        // The stored mime is used only when the response has no Content-Type.
        val enc = URLEncoder.encode(customerId, "utf-8")
        val attEnc = URLEncoder.encode(attachment.id, "utf-8")
        return authedBytes(
            path = "/api/v1/customers/$enc/attachments/$attEnc/download",
            fallbackMime = attachment.mime
        )
    }

    /** 下载客户附件的图片视图，服务端未声明 MIME 时按 JPEG 处理。 */
    @Throws(Throwable::class)
    fun downloadCustomerRichImage(
        customerId: String,
        attachmentId: String,
    ): DownloadedAttachment = authedBytes(
        path = "/api/v1/customers/${URLEncoder.encode(customerId, "utf-8")}" +
            "/attachments/${URLEncoder.encode(attachmentId, "utf-8")}/view",
        fallbackMime = "image/jpeg",
    )

    /**
     * Reuse the work-contact payload (first page only) for one customer,
     * skipping contacts whose status is disabled or departed.
     */
    @Throws(Throwable::class)
    fun listCustomerContacts(customerId: String): List<Contact> {
        val enc = URLEncoder.encode(customerId, "utf-8")
        val j = authedGet("/api/v1/work/contacts?page=1&customer=$enc")
        // A reply without items yields an empty list, which getCustomer treats as having no
        // contacts.
        val arr = j.optJSONArray("items") ?: return emptyList()
        val result = mutableListOf<Contact>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val st = c.optString("status")
            if (st == "停用" || st == "离职") continue
            result.add(parseContact(c))
        }
        return result
    }

    /** Follow-up feed, read from `items` with `followups` accepted as a fallback. */
    @Throws(Throwable::class)
    fun listFollowUps(customerId: String): List<FollowUp> {
        val enc = URLEncoder.encode(customerId, "utf-8")
        // manualCommunicationSupported and opportunityFollowupsEnabled read flags from this same
        // endpoint, each with its own request.
        val j = authedGet("/api/v1/customers/$enc/followups")
        val arr = j.optJSONArray("items") ?: j.optJSONArray("followups") ?: JSONArray()
        return parseFollowUps(arr)
    }

    /** Server's `communication_supported` flag from the follow-up feed; false when absent. */
    @Throws(Throwable::class)
    fun manualCommunicationSupported(customerId: String): Boolean {
        val enc = URLEncoder.encode(customerId, "utf-8")
        return authedGet("/api/v1/customers/$enc/followups")
            .optBoolean("communication_supported", false)
    }

    /**
     * content, next_action and due_date are always sent, even when blank. opportunity_id and
     * communication are added only when set, and communication_only only when true.
     */
    @Throws(Throwable::class)
    fun createFollowUp(
        customerId: String,
        content: String,
        nextAction: String,
        dueDate: String,
        idempotencyKey: String = UUID.randomUUID().toString(),
        opportunityId: String? = null,
        communicationOnly: Boolean = false,
        communication: JSONObject? = null
    ): FollowUpResult {
        val enc = URLEncoder.encode(customerId, "utf-8")
        val body = JSONObject()
            .put("content", content)
            .put("next_action", nextAction)
            .put("due_date", dueDate)
        if (!opportunityId.isNullOrBlank()) body.put("opportunity_id", opportunityId)
        if (communicationOnly) body.put("communication_only", true)
        if (communication != null) body.put("communication", communication)
        val j = authedWrite("POST", "/api/v1/customers/$enc/followups", body, idempotencyKey)
        // A blank id is reported as null.
        val id = j.optString("id").takeIf { it.isNotBlank() }
        return FollowUpResult(id, j)
    }

    /** Reads `features.opportunity_followups` from the follow-up feed. */
    @Throws(Throwable::class)
    fun opportunityFollowupsEnabled(customerId: String): Boolean {
        val enc = URLEncoder.encode(customerId, "utf-8")
        val js = authedGet("/api/v1/customers/$enc/followups")
        val features = js.optJSONObject("features")
        return features != null && features.optBoolean("opportunity_followups")
    }

    @Throws(Throwable::class)
    fun currentUser(): CurrentUser {
        // modules is null when the array is absent, which keeps that case apart from an empty set.
        // job_role falls back to role only when the key is absent.
        val j = authedGet("/api/v1/session")
        val u = j.optJSONObject("user") ?: j
        return CurrentUser(
            u.optString("id"),
            u.optString("name", u.optString("username")),
            u.optString("role"),
            u.optString("job_role", u.optString("role")),
            u.optJSONArray("modules")?.let { a ->
                (0 until a.length()).map { a.getString(it) }.toSet()
            }
        )
    }

    @Throws(Throwable::class)
    fun listTasks(
        status: String? = null,
        view: String? = null,
        page: Int = 1,
        pageSize: Int = 10,
        mineOnly: Boolean = false,
    ): TaskPage {
        // A view of "events" switches to the notification endpoint, which gets neither page_size
        // nor view. Example: status "done", page 2 and mineOnly true give
        // /api/v1/work/tasks?page=2&page_size=10&task_scope=mine&status=done.
        val endpoint = if (view == "events") "/api/v1/work/tasks/notifications"
            else "/api/v1/work/tasks"
        val query = StringBuilder(endpoint)
        query.append(if (view == "events") "?page=$page" else "?page=$page&page_size=$pageSize")
        if (mineOnly) query.append("&task_scope=mine")
        if (!status.isNullOrBlank()) {
            query.append("&status=")
            query.append(URLEncoder.encode(status, "utf-8"))
        }
        if (!view.isNullOrBlank() && view != "events") {
            query.append("&view=")
            query.append(URLEncoder.encode(view, "utf-8"))
        }
        val j = authedGet(query.toString())
        val arr = j.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<Task>()
        // getJSONObject throws JSONException on an entry that is not an object; the whole page
        // then fails.
        for (i in 0 until arr.length()) items.add(parseTask(arr.getJSONObject(i)))
        return TaskPage(items, j.optInt("total", items.size), j.optInt("page", page), j.optInt("pageSize", pageSize))
    }

    @Throws(Throwable::class)
    fun listAssignableUsers(): List<AssignableUser> {
        // active counts as 1 when absent. Rows without an id, or with neither a name nor a
        // username, are dropped, and task_assignable defaults to true.
        val j = authedGet("/api/v1/users?compact=1")
        val arr = j.optJSONArray("items") ?: return emptyList()
        val users = mutableListOf<AssignableUser>()
        for (i in 0 until arr.length()) {
            val user = arr.optJSONObject(i) ?: continue
            if (user.optInt("active", 1) != 1) continue
            val id = user.optString("id")
            val name = user.optString("name").ifBlank { user.optString("username") }
            if (id.isNotBlank() && name.isNotBlank()) {
                users.add(AssignableUser(
                    id,
                    name,
                    user.optString("role"),
                    user.optString("job_role"),
                    user.optBoolean("task_assignable", true),
                    user.optString("task_permission_note")
                ))
            }
        }
        return users
    }

    @Throws(Throwable::class)
    fun listWorkPage(
        kind: String,
        status: String? = null,
        customerId: String? = null,
        page: Int = 1,
        pageSize: Int = 10
    ): WorkPage {
        // kind is URL-encoded into the path; status and customer are appended only when non-blank.
        val path = "/api/v1/work/${URLEncoder.encode(kind, "utf-8")}?page=$page&page_size=$pageSize"
        val query = StringBuilder(path)
        if (!status.isNullOrBlank()) {
            query.append("&status="); query.append(URLEncoder.encode(status, "utf-8"))
        }
        if (!customerId.isNullOrBlank()) {
            query.append("&customer="); query.append(URLEncoder.encode(customerId, "utf-8"))
        }
        val j = authedGet(query.toString())
        val arr = j.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<WorkItem>()
        // kind is passed as the fallback, so items get it when the server omits kind.
        for (i in 0 until arr.length()) items.add(parseWorkItem(arr.getJSONObject(i), kind))
        return WorkPage(items, j.optInt("total", items.size), j.optInt("page", page), j.optInt("pageSize", pageSize))
    }

    /**
     * Returns only the items and drops the paging fields.
     */
    @Throws(Throwable::class)
    fun listWork(kind: String, status: String? = null, customerId: String? = null,
                 page: Int = 1): List<WorkItem> = listWorkPage(kind, status, customerId, page).items

    @Throws(Throwable::class)
    fun workOverview(includeSynthetic: Boolean = false): WorkOverview {
        val query = "/api/v1/work/overview" + if (includeSynthetic) "?include_synthetic=1" else ""
        val j = authedGet(query)
        val root = j.optJSONObject("summary") ?: JSONObject()
        val summary = mutableMapOf<String, List<StatusCount>>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val kind = keys.next()
            val rows = root.optJSONArray(kind) ?: JSONArray()
            summary[kind] = buildList {
                for (i in 0 until rows.length()) {
                    // Rows that are not objects are skipped, and a missing count reads as 0.
                    val row = rows.optJSONObject(i) ?: continue
                    add(StatusCount(row.optString("status"), row.optInt("count")))
                }
            }
        }
        val totalRoot = j.optJSONObject("totals") ?: JSONObject()
        val totals = mutableMapOf<String, Long>()
        val totalKeys = totalRoot.keys()
        while (totalKeys.hasNext()) {
            val kind = totalKeys.next()
            totals[kind] = totalRoot.optLong(kind)
        }
        val erp = j.optJSONObject("erp")
        return WorkOverview(
            summary, totals, j.optInt("overdue_tasks"),
            erp?.optString("message") ?: ""
        )
    }

  /**
   * The request always goes through resumableBody, even with no attachments; the body then ends
   * with "attachments":[]. A null customerId leaves customer_id out of the body, because
   * org.json's put with a null value removes the mapping.
   */
  fun createTask(
    title: String,
    customerId: String?,
    assignedTo: String,
    problem: String,
    nextAction: String,
    dueDate: String,
    attachments: List<AttachmentUpload>,
    idempotencyKey: String,
    acceptanceRequired: Boolean,
    acceptanceCriteria: String,
  ): Task {
    val body = JSONObject()
      .put("title", title)
      .put("customer_id", customerId)
      .put("assigned_to", assignedTo)
      .put("problem", problem)
      .put("next_action", nextAction)
      .put("due_date", dueDate)
      .put("acceptance_required", acceptanceRequired)
      .put("acceptance_criteria", acceptanceCriteria)
    // Each attachment is identified by its name, source file name and a SHA-256 of its bytes.
    val fingerprint = attachments.map { upload ->
      val digest = MessageDigest.getInstance("SHA-256")
      val file = upload.file
      // A file is hashed in 64 KiB reads, and inline content is hashed as UTF-8. Example entry:
      // a.txt:<upload file name>:<64 hex digits>, with inline in place of the file name when there
      // is no file.
      if (file != null) {
        FileInputStream(upload.file).use { stream ->
          val buffer = ByteArray(65536)
          while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
          }
        }
      } else {
        digest.update(upload.content.toByteArray(Charsets.UTF_8))
      }
      upload.filename + ':' + (upload.file?.name ?: "inline") + ':' + digest.digest().joinToString("") { "%02x".format(it) }
    }
    // The server receives a key derived from the caller's key, the body text and all fingerprints.
    // Sending the same task with the same files again reuses one key, while changing any field or
    // any byte of a file yields another.
    val effectiveKey = taskRequestKey(idempotencyKey, body.toString(), fingerprint)
    val response = authedJson("POST", "/api/v1/work/tasks", body, effectiveKey, resumableBody(body, attachments, "tasks"))
    // Runs only after the create has succeeded.
    cleanupStagedUploads("tasks", attachments)
    // The task may be under record or be the whole reply.
    return parseTask(response.optJSONObject("record") ?: response)
  }

  /** One SHA-256 (lowercase hex) over the caller's key, the serialized body and the attachment fingerprints. */
  private fun taskRequestKey(idempotencyKey: String, body: String, fingerprints: List<String>): String =
    MessageDigest.getInstance("SHA-256").digest((listOf(idempotencyKey, body) + fingerprints).joinToString("\n").toByteArray())
      .joinToString("") { "%02x".format(it) }

  /**
   * No fallback kind is passed, so kind is empty unless the server includes it.
   */
  fun getWork(kind: String, id: String): WorkItem {
    val response = authedGet("/api/v1/work/${URLEncoder.encode(kind, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}")
    val record = if (response.has("record") && response.opt("record") is JSONObject) response.getJSONObject("record") else response
    return parseWorkItem(record)
  }

  /**
   * Rows are parsed as tasks. total defaults to 0 and pageSize to 25 when missing.
   */
  fun listProjectTasks(id: String, page: Int = 1): WorkPage {
    val response = authedGet("/api/v1/work/projects/${URLEncoder.encode(id, "UTF-8")}/tasks?page=$page")
    val rows = response.optJSONArray("items") ?: JSONArray()
    val items = (0 until rows.length()).map { index -> parseWorkItem(rows.getJSONObject(index), "tasks") }
    return WorkPage(items, response.optInt("total"), response.optInt("page", page), response.optInt("pageSize", 25))
  }

  fun downloadProjectDocument(id: String): DownloadedAttachment =
    authedBytes("/api/v1/work/documents/${URLEncoder.encode(id, "UTF-8")}/download", "application/octet-stream")

  /**
   * For projects, members and related are copied into the record under project_members and
   * project_documents, so callers reach them through raw. A missing array removes the key, because
   * put with null drops it. related is also parsed into the related list.
   */
  fun getWorkDetail(kind: String, id: String): WorkDetail {
    val response = authedGet("/api/v1/work/${URLEncoder.encode(kind, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}")
    val record = response.optJSONObject("record") ?: response
    if (kind == "projects") {
      record.put("project_members", response.optJSONArray("members"))
      record.put("project_documents", response.optJSONArray("related"))
    }
    val attachmentRows = response.optJSONArray("attachments") ?: JSONArray()
    val historyRows = response.optJSONArray("history") ?: JSONArray()
    val relatedRows = response.optJSONArray("related") ?: JSONArray()
    return WorkDetail(
      parseWorkItem(record, kind),
      record,
      (0 until attachmentRows.length()).mapNotNull { index ->
        attachmentRows.optJSONObject(index)?.let { WorkAttachment(it.optString("id"), it.optString("category"), it.optString("filename"), it.optString("mime"), it.optLong("size")) }
      },
      (0 until historyRows.length()).mapNotNull { index ->
        historyRows.optJSONObject(index)?.let { TaskHistoryEvent(it.optString("id"), it.optString("action"), it.optString("created_at"), it.optString("actor_name")) }
      },
      (0 until relatedRows.length()).map { index -> parseWorkItem(relatedRows.getJSONObject(index)) },
    )
  }

  /**
   * The attachment id goes in the query string, not the path. The stored mime is used when
   * Content-Type is missing.
   */
  fun downloadWorkAttachment(kind: String, recordId: String, attachment: WorkAttachment): DownloadedAttachment =
    authedBytes("/api/v1/work/${URLEncoder.encode(kind, "UTF-8")}/${URLEncoder.encode(recordId, "UTF-8")}/attachment?id=${URLEncoder.encode(attachment.id, "UTF-8")}", attachment.mime)

  fun createWork(
    kind: String,
    body: JSONObject,
    idempotencyKey: String = java.util.UUID.randomUUID().toString(),
    attachments: List<AttachmentUpload> = emptyList(),
  ): WorkItem {
    // Without attachments, authedJsonCall sends the plain JSON body. With them, resumableBody
    // stages files only for tasks, cases and customers and inlines them for any other kind.
    val response = authedJson(
      "POST",
      """/api/v1/work/${URLEncoder.encode(kind, "UTF-8")}""",
      body,
      idempotencyKey,
      if (attachments.isEmpty()) null else resumableBody(body, attachments, kind),
    )
    // Returns at once for kinds that never stage files; for the others it runs only after a
    // successful create.
    cleanupStagedUploads(kind, attachments)
    return parseWorkItem(response.optJSONObject("record") ?: response, kind)
  }

  /**
   * A 404 reads as an empty set of capabilities; any other error is rethrown.
   */
  fun capabilities(): JSONObject =
    try { authedGet("/api/v1/capabilities") } catch (error: ApiException) { if (error.code == 404) JSONObject() else throw error }

  fun listNotifications(page: Int = 1): NoticePage {
    val response = try { authedGet("/api/v1/notifications?page=$page") } catch (error: ApiException) {
      // A 404 yields a disabled, empty page with pageSize 20.
      if (error.code == 404) return NoticePage(false, emptyList(), 0, 0, 20) else throw error
    }
    val rows = response.optJSONArray("items") ?: JSONArray()
    return NoticePage(
      response.optBoolean("enabled"),
      (0 until rows.length()).map { index ->
        val item = rows.getJSONObject(index)
        // id, entity_id and type are required, since getString throws without them; entity_id
        // becomes taskId. isNull is also true for a missing key, so a notice without read_at
        // counts as unread.
        Notice(item.getString("id"), item.getString("entity_id"), item.getString("type"), item.optString("title"), !item.isNull("read_at"))
      },
      response.optInt("total"), response.optInt("unread"), response.optInt("pageSize", 20),
    )
  }

  fun readNotification(id: String): JSONObject =
    authedJson("POST", "/api/v1/notifications/${URLEncoder.encode(id, "UTF-8")}/read", JSONObject(), null)

  fun listPlans(page: Int = 1): PlanPage {
    val response = authedGet("/api/v1/plans?page=$page")
    val rows = response.optJSONArray("items") ?: JSONArray()
    val plans = (0 until rows.length()).map { index -> parsePlan(rows.getJSONObject(index)) }
    // Missing paging fields fall back to the number of plans, the requested page and 25.
    return PlanPage(plans, response.optInt("total", plans.size), response.optInt("page", page), response.optInt("pageSize", 25))
  }

  fun getPlan(id: String): Plan =
    parsePlan(authedGet("/api/v1/plans/${URLEncoder.encode(id, "UTF-8")}"))

  /**
   * title and from_plan are sent only when given. The new plan's id is returned, or an empty
   * string if the reply has none. A fresh Idempotency-Key is made for each call.
   */
  fun createPlan(periodType: String, start: String, end: String, title: String = "", fromPlan: String? = null): String {
    val body = JSONObject()
      .put("period_type", periodType).put("period_start", start).put("period_end", end)
    if (title.isNotBlank()) body.put("title", title)
    if (fromPlan != null) body.put("from_plan", fromPlan)
    return authedWrite("POST", "/api/v1/plans", body, java.util.UUID.randomUUID().toString()).optString("id")
  }

  /**
   * plan.version is sent with the full item list and both text fields. The fresh Idempotency-Key
   * lets the interceptor retry gateway errors.
   */
  fun savePlan(plan: Plan, items: List<PlanItem>, summary: String, nextFocus: String): JSONObject {
    val body = JSONObject().put("version", plan.version).put("summary", summary).put("next_focus", nextFocus)
    val value = JSONArray()
    items.forEach {
      value.put(JSONObject().put("id", it.id).put("title", it.title).put("status", it.status).put("due_date", it.dueDate).put("result", it.result))
    }
    body.put("items", value)
    return authedWrite("POST", "/api/v1/plans/${plan.id}/save", body, java.util.UUID.randomUUID().toString())
  }

  fun planAction(plan: Plan, action: String, note: String = ""): JSONObject {
    // require throws IllegalArgumentException for any other action before a request is sent. No
    // Idempotency-Key is set, so gateway errors are not retried.
    require(action in setOf("submit", "review", "return", "import-tasks"))
    return authedWrite("POST", "/api/v1/plans/${plan.id}/$action", JSONObject().put("version", plan.version).put("note", note), null)
  }

  fun listOperatingSignals(
    page: Int = 1,
    includeSynthetic: Boolean = false,
  ): SignalPage {
    val response = authedGet(
      "/api/v1/signals?page=$page" +
        if (includeSynthetic) "&include_synthetic=1" else "",
    )
    val rows = response.optJSONArray("items") ?: JSONArray()
    val signals = (0 until rows.length()).map { index ->
      val item = rows.getJSONObject(index)
      OperatingSignal(
        item.optString("id"),
        item.optString("priority"),
        item.optString("title"),
        item.optString("customer_name"),
        item.optString("reason"),
        item.optString("source"),
        item.optString("occurred_at"),
      )
    }
    return SignalPage(
      signals,
      response.optInt("total", signals.size),
      response.optInt("page", page),
      response.optInt("pageSize", 25),
    )
  }


    /**
     * id, owner, period, status, names and version are read from the top level, while title,
     * summary, next_focus and the items list are read from data. A missing data object gives blank
     * texts and no items.
     */
    private fun parsePlan(json: JSONObject): Plan {
        val data = json.optJSONObject("data") ?: JSONObject()
        val items = data.optJSONArray("items") ?: JSONArray()
        return Plan(
            id = json.optString("id"),
            ownerId = json.optString("owner_id"),
            title = data.optString("title"),
            periodType = json.optString("period_type"),
            periodStart = json.optString("period_start"),
            periodEnd = json.optString("period_end"),
            status = json.optString("status"),
            ownerName = json.optString("owner_name"),
            customerName = json.optString("customer_name"),
            summary = data.optString("summary"),
            nextFocus = data.optString("next_focus"),
            version = json.optInt("version"),
            items = (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                PlanItem(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    status = item.optString("status"),
                    dueDate = item.optString("due_date"),
                    result = item.optString("result")
                )
            }
        )
    }

    fun workAction(
        kind: String,
        id: String,
        action: String,
        revision: Int,
        reason: String = "",
        extra: JSONObject? = null,
        attachments: List<AttachmentUpload> = emptyList()
    ): JSONObject {
        // Each part is URL-encoded. Example: kind tasks, id 42 and action complete give
        // /api/v1/work/tasks/42/complete.
        val path =
            "/api/v1/work/${URLEncoder.encode(kind, Charsets.UTF_8.name())}/" +
                "${URLEncoder.encode(id, Charsets.UTF_8.name())}/" +
                URLEncoder.encode(action, Charsets.UTF_8.name())
        val body = JSONObject().put("revision", revision)
        if (reason.isNotBlank()) body.put("reason", reason)
        // Keys from extra are copied after revision and reason, so an extra key with the same name
        // overrides them.
        extra?.let { source ->
            val keys = source.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                body.put(key, source.get(key))
            }
        }
        // A fresh Idempotency-Key is made for each call, and staged uploads are cleaned up only
        // after a successful reply.
        return authedJson(
            method = "POST",
            path = path,
            body = body,
            idempotencyKey = UUID.randomUUID().toString(),
            requestBody = if (attachments.isEmpty()) null else resumableBody(body, attachments, kind)
        ).also { cleanupStagedUploads(kind, attachments) }
    }

    private fun parseCustomerList(obj: JSONObject): List<Customer> {
        val arr = obj.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { parseCustomer(arr.getJSONObject(it)) }
    }

    /**
     * optString(a, optString(b)) uses b only when key a is absent, so a value that is present but
     * empty wins. The ifBlank chain for officePhone instead skips empty values and takes the first
     * non-blank of phone, mobile and contact_phone.
     */
    private fun parseCustomer(c: JSONObject): Customer = Customer(
        id = c.optString("id"),
        name = c.optString("name", c.optString("customer_name")),
        code = c.optString("code", c.optString("customer_code")),
        shortName = c.optString("short_name", c.optString("shortName")),
        contact = c.optString("contact"),
        officePhone = c.optString("phone").ifBlank { c.optString("mobile") }
            .ifBlank { c.optString("contact_phone") },
        phone = c.optString("phone"),
        mobile = c.optString("mobile"),
        email = c.optString("email"),
        region = c.optString("region"),
        address = c.optString("address"),
        industry = c.optString("industry"),
        customerType = c.optString("customer_type"),
        level = c.optString("level"),
        status = c.optString("status"),
        ownerId = c.optString("owner_id"),
        ownerName = c.optString("owner_name", c.optString("ownerName", c.optString("owner"))),
        source = c.optString("source", c.optString("customer_source")),
        poolState = c.optString("pool_state")
    )

    /**
     * name prefers title, which createContact writes, then name, contact_name and finally a fixed
     * label. phone falls back to mobile, and title falls back to role.
     */
    private fun parseContact(c: JSONObject): Contact = Contact(
        id = c.optString("id"),
        name = c.optString("title").ifBlank { c.optString("name") }
            .ifBlank { c.optString("contact_name") }.ifBlank { "联系人" },
        phone = c.optString("phone").ifBlank { c.optString("mobile") },
        title = c.optString("job_title").ifBlank { c.optString("role") },
        department = c.optString("department"),
        mobile = c.optString("mobile"),
        email = c.optString("email")
    )

    private fun parseContacts(arr: JSONArray): List<Contact> =
        (0 until arr.length()).map { parseContact(arr.getJSONObject(it)) }

    /**
     * Each entry must be an object. camelCase keys are read when the snake_case key is absent.
     */
    private fun parseFollowUps(arr: JSONArray): List<FollowUp> = (0 until arr.length()).map {
        val c = arr.getJSONObject(it)
        FollowUp(
            id = c.optString("id"), content = c.optString("content"),
            nextAction = c.optString("next_action", c.optString("nextAction")),
            dueDate = c.optString("due_date", c.optString("dueDate")),
            createdAt = c.optString("created_at", c.optString("createdAt")),
            communication = c.optJSONObject("communication")
        )
    }

    /**
     * revision is null when absent or JSON null. title falls back to name and then to a fixed
     * label.
     */
    private fun parseTask(t: JSONObject): Task = Task(
        id = t.optString("id"),
        title = t.optString("title", t.optString("name", "任务")),
        status = t.optString("status"),
        dueDate = t.optString("due_date", t.optString("dueDate")),
        customerName = t.optString("customer_name", t.optString("customerName")),
        ownerName = t.optString("owner_name", t.optString("ownerName")),
        assigneeName = t.optString("assignee_name", t.optString("assigneeName")),
        ownerId = t.optString("owner_id", t.optString("ownerId")),
        assignedTo = t.optString("assigned_to", t.optString("assignedTo")),
        result = t.optString("result"),
        acceptedAt = t.optString("accepted_at"),
        completionNoticeAt = t.optString("completion_notice_at"),
        eventId = t.optString("event_id"),
        eventAction = t.optString("action"),
        revision = if (t.has("revision") && !t.isNull("revision")) t.optInt("revision") else null
    )

    fun getTask(id: String): TaskDetail {
        // The task may come under record, as the top-level object when it has an id, or under
        // data; attachments and history are always read from the outer reply.
        val source = authedGet("/api/v1/work/tasks/${URLEncoder.encode(id, Charsets.UTF_8.name())}")
        // The task may come wrapped in "record" or "data", or as the top-level object itself
        val t = when {
            source.has("record") && source.opt("record") is JSONObject -> source.getJSONObject("record")
            source.has("id") -> source
            else -> source.optJSONObject("data") ?: source
        }
        val attachments = source.optJSONArray("attachments") ?: JSONArray()
        val history = source.optJSONArray("history") ?: JSONArray()
        val acceptanceRequired = t.optBoolean("acceptance_required")
        val acceptanceCriteria = t.optString("acceptance_criteria")
        val completionResult = t.optJSONObject("completion_submission")?.optString("result").orEmpty()
        // Each task report becomes one display string: actor, optional progress and time, then
        // summary, risks and next steps on separate lines. Example: actor A, progress 40 and time
        // T give "A · 40% · T" followed by the summary line; with a null progress the percentage
        // is left out. Acceptance entries come after all reports, as actor, decision and time
        // followed by the reason.
        val reports = buildList {
            val arrayReports = t.optJSONArray("task_reports") ?: JSONArray()
            for (index in 0 until arrayReports.length()) {
                val report = arrayReports.getJSONObject(index)
                add(
                    buildString {
                        append(report.optString("actor_name"))
                        append(if (report.isNull("progress_percent")) "" else " · ${report.optInt("progress_percent")}%")
                        append(" · ${report.optString("created_at")}\n")
                        append(report.optString("summary"))
                        append("\n阻碍 / 支持：${report.optString("risks")}")
                        append("\n下一步跟进：${report.optString("next_steps")}")
                    }
                )
            }
            val acceptances = t.optJSONArray("acceptance_history") ?: JSONArray()
            for (index in 0 until acceptances.length()) {
                val acceptance = acceptances.getJSONObject(index)
                add(
                    "${acceptance.optString("actor_name")} · ${acceptance.optString("decision")} · " +
                        "${acceptance.optString("at")}\n${acceptance.optString("reason")}"
                )
            }
        }
        // Notice read times that are missing or JSON null become empty strings, and attachment or
        // history entries that are not objects are skipped.
        return TaskDetail(
            id = t.optString("id"),
            title = t.optString("title", t.optString("name", "任务")),
            status = t.optString("status"),
            dueDate = t.optString("due_date", t.optString("dueDate")),
            customerName = t.optString("customer_name", t.optString("customerName")),
            ownerName = t.optString("owner_name", t.optString("ownerName")),
            assigneeName = t.optString("assignee_name", t.optString("assigneeName")),
            ownerId = t.optString("owner_id", t.optString("ownerId")),
            assignedTo = t.optString("assigned_to", t.optString("assignedTo")),
            problem = t.optString("problem").ifBlank { t.optString("description") }
                .ifBlank { t.optString("content") },
            nextAction = t.optString("next_action", t.optString("nextAction")),
            result = t.optString("result"),
            acceptedAt = t.optString("accepted_at", t.optString("acceptedAt")),
            acceptedByName = t.optString("accepted_by_name", t.optString("acceptedByName")),
            completionNoticeAt = t.optString("completion_notice_at", t.optString("completionNoticeAt")),
            completionNoticeReadAt = if (t.isNull("completion_notice_read_at")) "" else t.optString("completion_notice_read_at"),
            acceptanceNoticeReadAt = if (t.isNull("acceptance_notice_read_at")) "" else t.optString("acceptance_notice_read_at"),
            attachments = (0 until attachments.length()).mapNotNull { index ->
                val a = attachments.optJSONObject(index) ?: return@mapNotNull null
                TaskAttachment(a.optString("id"), a.optString("category"), a.optString("filename"),
                    a.optString("mime", "application/octet-stream"), a.optLong("size"),
                    a.optString("created_at", a.optString("createdAt")),
                    a.optString("uploader_name", a.optString("uploaderName")))
            },
            history = (0 until history.length()).mapNotNull { index ->
                val h = history.optJSONObject(index) ?: return@mapNotNull null
                TaskHistoryEvent(h.optString("id"), h.optString("action"),
                    h.optString("created_at", h.optString("createdAt")),
                    h.optString("actor_name", h.optString("actorName")))
            },
            revision = if (t.has("revision") && !t.isNull("revision")) t.optInt("revision") else null,
            acceptanceRequired = acceptanceRequired,
            acceptanceCriteria = acceptanceCriteria,
            submissionResult = completionResult,
            reports = reports
        )
    }


    /**
     * A null or blank token sends no Authorization header. Being a GET, the call gets the
     * interceptor's gateway retries.
     */
    private fun authedBytesCall(path: String, token: String?): Response {
        val request = Request.Builder().url(root() + path).get()
        token?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }
        return client.newCall(request.build()).execute()
    }

    /**
     * Mirrors authedJson for binary downloads. A 401 calls refreshIfNeeded with the token that was
     * used, and a successful refresh resends once with the new token. The first response is closed
     * before any resend or rethrow, so its connection is released.
     */
    private fun authedBytes(path: String, fallbackMime: String): DownloadedAttachment {
        val before = tokenStore.accessToken
        var response = authedBytesCall(path, before)
        if (response.code == 401) {
            val refreshed = try {
                refreshIfNeeded(before)
            } catch (error: Exception) {
                response.close()
                throw error
            }
            if (refreshed) {
                response.close()
                response = authedBytesCall(path, tokenStore.accessToken)
            }
        }
        return response.use {
            // A 401 here, whether after a resend or because the refresh returned false, clears
            // tokenStore and signals onUnauthorized.
            if (it.code == 401) { tokenStore.clear(); onUnauthorized?.invoke(); throw ApiException(401, "请重新登录") }
            if (!it.isSuccessful) throw ApiException(it.code, "附件打开失败")
            val bytes = it.body?.bytes() ?: ByteArray(0)
            // Parameters after ';' are dropped, so "text/plain; charset=utf-8" becomes
            // "text/plain". A response without a body gives zero bytes.
            DownloadedAttachment(bytes, it.header("Content-Type")?.substringBefore(';') ?: fallbackMime)
        }
    }

    /** Download one complete task attachment. */
    fun downloadTaskAttachment(taskId: String, attachment: TaskAttachment): DownloadedAttachment {
        val task = URLEncoder.encode(taskId, "UTF-8")
        val id = URLEncoder.encode(attachment.id, "UTF-8")
        // The attachment id goes in the query string, and the attachment's own mime is used when
        // Content-Type is missing.
        return authedBytes("/api/v1/work/tasks/$task/attachment?id=$id", attachment.mime)
    }

    /**
     * The customer name prefers customer_name, then customerName, then customer given either as an
     * object (name or customer_name) or as a plain string. total_cents wins over totalCents, and
     * both stay null when absent, so an unknown total is kept apart from 0.
     */
    private fun parseWorkItem(item: JSONObject, fallbackKind: String = ""): WorkItem {
        val nestedCustomer = when (val value = item.opt("customer")) {
            is JSONObject -> value.optString("name", value.optString("customer_name"))
            is String -> value
            else -> ""
        }
        val snakeCustomer = item.optString("customer_name")
        val camelCustomer = item.optString("customerName")
        val customer = snakeCustomer.ifBlank { camelCustomer }.ifBlank { nestedCustomer }
        val snakeTotal = if (item.has("total_cents") && !item.isNull("total_cents")) item.optLong("total_cents") else null
        val camelTotal = if (item.has("totalCents") && !item.isNull("totalCents")) item.optLong("totalCents") else null
        val total = snakeTotal ?: camelTotal
        val id = item.optString("id")
        val title = item.optString("title", item.optString("name", "记录"))
        val status = item.optString("status")
        val owner = item.optString("owner_name", item.optString("ownerName", item.optString("owner")))
        val assignee = item.optString("assignee_name", item.optString("assigneeName", item.optString("assigned_to_name")))
        val createdAt = item.optString("created_at", item.optString("createdAt"))
        // Keep the server kind when present.
        val rawKind = item.optString("kind").ifBlank { fallbackKind }
        val revision = if (item.has("revision") && !item.isNull("revision")) item.optInt("revision") else null
        // The description is the first non-blank of description, content, problem and remark.
        val remark = item.optString("description").ifBlank { item.optString("content") }
            .ifBlank { item.optString("problem") }.ifBlank { item.optString("remark") }
        val dueDate = item.optString("due_date", item.optString("dueDate"))
        val validUntil = item.optString("valid_until", item.optString("validUntil"))
        val promisedDate = item.optString("promised_date", item.optString("promisedDate"))
        return WorkItem(id, title, status, customer, owner, assignee, revision, remark,
            dueDate, validUntil, promisedDate, total, createdAt, rawKind)
    }

    private fun authedGet(path: String): JSONObject = authedJson("GET", path, null, null)

    private fun authedWrite(method: String, path: String, body: JSONObject, key: String?): JSONObject =
        authedJson(method, path, body, key)

    /**
     * Builds a JSON body whose attachments point to server-side upload sessions where possible.
     * Only tasks, cases and customers stage files; other kinds, and an empty list, get the
     * streamed inline body. An upload with no file is put into the body directly. A 404 from the
     * session endpoint abandons staging and inlines every file, including files already staged.
     */
    private fun resumableBody(body: JSONObject, files: List<AttachmentUpload>, kind: String, array: Boolean = true): RequestBody {
        if (files.isEmpty() || kind !in setOf("tasks", "cases", "customers")) return attachmentBody(body, files, array)
        val staged = JSONArray()
        try {
            files.forEach { upload ->
                val file = upload.file ?: run {
                    staged.put(JSONObject().put("filename", upload.filename).put("content", upload.content))
                    return@forEach
                }
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { stream ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) { val read = stream.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
                }
                val sha = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
                // The local file name must be a UUID string, or UUID.fromString throws
                // IllegalArgumentException. That name becomes the upload id, the last path segment
                // and the Idempotency-Key, and cleanupStagedUploads later deletes by the same
                // name.
                val id = UUID.fromString(file.name).toString()
                val path = "/api/v1/uploads/$kind"
                val session = try {
                    authedWrite("POST", path, JSONObject().put("id", id).put("filename", upload.filename)
                        .put("size", file.length()).put("sha256", sha), id)
                } catch (error: ApiException) {
                    // Only route absence falls back to the inline body;
                    // every other error is reported unchanged.
                    if (error.code != 404) throw error
                    uploadProgress.value = null
                    return attachmentBody(body, files, array)
                }
                // Sending starts at the offset the server reports, so a value above 0 skips bytes
                // it already holds. The offset must lie within 0..file length.
                var offset = session.getLong("offset")
                if (offset < 0L || offset > file.length()) throw IllegalArgumentException("服务端上传进度无效")
                uploadProgress.value = UploadProgress(upload.filename, offset, file.length())
                RandomAccessFile(file, "r").use { source ->
                    source.seek(offset)
                    // Chunks hold up to 384 KiB (393,216 bytes) of raw data and are sent
                    // Base64-encoded with their starting offset. Example: a 1,000,000-byte file
                    // starting at offset 0 goes out as 393,216, 393,216 and 213,568 bytes.
                    val buffer = ByteArray(384 * 1024)
                    while (offset < file.length()) {
                        val read = source.read(buffer)
                        // A read that returns nothing before the file's end means the file has
                        // shrunk since its length was taken.
                        if (read <= 0) throw IllegalArgumentException("附件文件已发生变化")
                        val next = authedWrite("PUT", "$path/$id", JSONObject().put("offset", offset)
                            .put("content", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)), id).getLong("offset")
                        // The server's new offset must cover at least the bytes just sent and must
                        // not pass the end of the file. Reading resumes from that offset, so if
                        // the server reports more than was sent, those bytes are skipped.
                        if (next < offset + read || next > file.length()) throw IllegalArgumentException("服务端上传进度无效")
                        source.seek(next)
                        offset = next
                        uploadProgress.value = UploadProgress(upload.filename, offset, file.length())
                    }
                }
                staged.put(JSONObject().put("upload_id", id))
            }
            // The body is copied through its string form, so the caller's object stays unchanged.
            val outer = JSONObject(body.toString())
            // With array false, only the first staged entry is merged into the top level, as
            // either upload_id or filename and content.
            if (array) outer.put("attachments", staged)
            else staged.getJSONObject(0).keys().forEach { outer.put(it, staged.getJSONObject(0).get(it)) }
            return outer.toString().toRequestBody(json).also { uploadProgress.value = null }
        } finally { uploadProgress.value = null }
    }

    // Stream bounded Base64 frames instead of materialising the complete Base64
    // string. Memory is O(1); total Base64 bytes remain exactly ceil(size/3)*4.
    private fun attachmentBody(body: JSONObject, files: List<AttachmentUpload>, array: Boolean = true): RequestBody {
        // The copy drops any attachments key, so the caller's body is not modified and the key is
        // not written twice.
        val clean = JSONObject(body.toString())
        clean.remove("attachments")
        // The head is the copy's JSON without its closing brace, plus a comma when it has keys
        // and, for arrays, the opening of the list. Example: {"title":"A"} gives
        // {"title":"A","attachments":[ and an empty object gives {"attachments":[.
        val head = clean.toString().dropLast(1) + (if (clean.length() > 0) "," else "") +
            (if (array) "\"attachments\":[" else "")
        return object : RequestBody() {
            override fun contentType() = json
            // Files are reopened every time writeTo runs, so the body can be written again when
            // the interceptor or authedJson resends it, as long as the files are unchanged.
            override fun writeTo(sink: BufferedSink) {
                sink.writeUtf8(head)
                files.forEachIndexed { index, upload ->
                    if (index > 0) sink.writeUtf8(",")
                    sink.writeUtf8((if (array) "{" else "") + "\"filename\":" +
                        JSONObject.quote(upload.filename) + ",\"content\":\"")
                    val file = upload.file
                    // Inline content is written verbatim between the quotes, with no escaping or
                    // encoding.
                    if (file == null) sink.writeUtf8(upload.content) else file.inputStream().use { input ->
                        // 48 KiB is an exact Base64 multiple for every block
                        // except the final remainder, so no padding is emitted
                        // mid-stream and the resulting string is canonical.
                        val buffer = ByteArray(48 * 1024)
                        while (true) {
                            var read = 0
                            // The buffer is filled completely before encoding, so every block but
                            // the last is 49,152 bytes, which encodes to exactly 65,536 Base64
                            // characters. A single short read from the stream would not guarantee
                            // that.
                            while (read < buffer.size) {
                                val n = input.read(buffer, read, buffer.size - read)
                                if (n < 0) break
                                read += n
                            }
                            if (read == 0) break
                            sink.writeUtf8(Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP))
                            // A partly filled buffer can only come from the end of the stream, so
                            // encoding stops.
                            if (read < buffer.size) break
                        }
                    }
                    sink.writeUtf8(if (array) "\"}" else "\"")
                }
                sink.writeUtf8(if (array) "]}" else "}")
            }
        }
    }

    /** Best-effort removal of staged upload sessions; failures are ignored. */
    private fun cleanupStagedUploads(kind: String, files: List<AttachmentUpload>) {
        // Only the staging kinds have sessions. Each distinct file name is deleted once, and the
        // name also serves as the Idempotency-Key, so gateway errors are retried.
        if (kind !in setOf("tasks", "cases", "customers")) return
        files.mapNotNull { it.file?.name }.distinct().forEach {
            runCatching { authedJson("DELETE", "/api/v1/uploads/$kind/$it", JSONObject(), it) }
        }
    }

    /** Builds and executes one request for authedJson, adding the bearer token and idempotency key when present. */
    private fun authedJsonCall(method: String, path: String, body: JSONObject?, idempotencyKey: String?,
        requestBody: RequestBody?, token: String?): Response {
        val request = Request.Builder().url(root() + path)
        token?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }
        idempotencyKey?.takeIf { it.isNotBlank() }?.let { request.header("Idempotency-Key", it) }
        // POST sends requestBody when one is given, otherwise the JSON body or {}. PUT and PATCH
        // always send JSON and ignore requestBody. DELETE sends a body only when one is given, and
        // GET sends none.
        when (method) {
            "GET" -> request.get()
            "POST" -> request.post(requestBody ?: (body ?: JSONObject()).toString().toRequestBody(json))
            "PUT" -> request.put((body ?: JSONObject()).toString().toRequestBody(json))
            "PATCH" -> request.patch((body ?: JSONObject()).toString().toRequestBody(json))
            "DELETE" -> body?.let { request.delete(it.toString().toRequestBody(json)) } ?: request.delete()
            else -> request.method(method, body?.toString()?.toRequestBody(json))
        }
        return client.newCall(request.build()).execute()
    }

    data class CurrentUser(
        val id: String,
        val name: String,
        val role: String,
        val jobRole: String = "",
        val modules: Set<String>? = null,
    ) {
        /**
         * Either the role or the job role being manager is enough.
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

    /**
     * Either file is set, and its bytes are sent or staged, or file is null and content is sent as
     * given. A staged file's name is also its upload id.
     */
    data class AttachmentUpload(
        val filename: String,
        val content: String = "",
        val file: File? = null,
    )

    /**
     * The token read here is the one passed to refreshIfNeeded on a 401, which is how that method
     * tells a failure that still needs a refresh from one another thread has already handled.
     * After at most one resend, a 2xx returns the parsed object, or an empty object when the body
     * is not JSON.
     */
    private fun authedJson(
        method: String,
        path: String,
        body: JSONObject? = null,
        idempotencyKey: String? = null,
        requestBody: RequestBody? = null,
    ): JSONObject {
        var accessToken = tokenStore.accessToken
        var response = authedJsonCall(method, path, body, idempotencyKey, requestBody, accessToken)
        if (response.code == 401) {
            val refreshed = try {
                refreshIfNeeded(accessToken)
            } catch (e: Exception) {
                // The unused 401 response is closed before the refresh error is rethrown.
                response.close()
                throw e
            }
            if (refreshed) {
                accessToken = tokenStore.accessToken
                response.close()
                response = authedJsonCall(method, path, body, idempotencyKey, requestBody, accessToken)
            }
        }
        return response.use { resp ->
            val text = resp.body?.string()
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
            // The HTTP code is kept, and the server's error field becomes the message; without
            // one, a generic text is used.
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, json.optString("error", "请求失败"))
            }
            json
        }
    }

    /** 客户基本资料。 */
    data class Customer(
        val id: String,
        val name: String,
        val code: String = "",
        val shortName: String = "",
        val contact: String = "",
        val phone: String = "",
        val officePhone: String = "",
        val mobile: String = "",
        val email: String = "",
        val region: String = "",
        val address: String = "",
        val industry: String = "",
        val customerType: String = "",
        val level: String = "",
        val status: String = "",
        val ownerId: String = "",
        val ownerName: String = "",
        val source: String = "",
        val poolState: String = "",
    )

    /**
     * version is null when the server sends none. contacts and recentFollowUps may come from the
     * extra requests made by getCustomer.
     */
    data class CustomerDetail(
        val customer: Customer,
        val crmNotes: String = "",
        val crmNotesRich: String = "",
        val version: Int? = null,
        val contacts: List<Contact> = emptyList(),
        val recentFollowUps: List<FollowUp> = emptyList(),
    )

    /** 客户档案附件元数据 */
    data class CustomerAttachment(
        val id: String,
        val category: String,
        val filename: String,
        val mime: String,
        val size: Long,
        val createdAt: String = "",
        val uploaderName: String = "",
    )


    /* ------------------------------ 模型 ------------------------------------- */

    data class CustomerPage(
        val items: List<Customer>, val total: Int, val page: Int, val pageSize: Int,
    )

    /**
     * communication holds the raw nested object, or null when the entry has none.
     */
    data class FollowUp(
        val id: String,
        val content: String,
        val nextAction: String = "",
        val dueDate: String = "",
        val createdAt: String = "",
        val communication: JSONObject? = null,
    )

    /**
     * id is null when the server returned a blank one, and raw is the whole reply.
     */
    data class FollowUpResult(val id: String?, val raw: JSONObject)

    data class OperatingSignal(
        val id: String,
        val priority: String,
        val title: String,
        val customerName: String,
        val reason: String,
        val source: String,
        val occurredAt: String,
    )

    /**
     * taskId holds the notice's entity_id, and read is true when read_at has a value.
     */
    data class Notice(
        val id: String,
        val taskId: String,
        val type: String,
        val title: String,
        val read: Boolean,
    )

    /**
     * enabled is false when the endpoint answers 404 or when the server reports it as off.
     */
    data class NoticePage(
        val enabled: Boolean,
        val items: List<Notice>,
        val total: Int,
        val unread: Int,
        val pageSize: Int,
    )


    /**
     * Being a data class that holds a ByteArray, its equals and hashCode compare the array by
     * reference, not by content.
     */
    data class DownloadedAttachment(val bytes: ByteArray, val mime: String)

    // Data holders for plans, plan items, sessions, signal pages and status counts.

    data class Session(
        val accessToken: String,
        val refreshToken: String,
        val userName: String,
        val userRole: String,
    )

    /**
     * version is sent back by savePlan and planAction.
     */
    data class Plan(
        val id: String,
        val ownerId: String,
        val title: String,
        val periodType: String,
        val periodStart: String,
        val periodEnd: String,
        val status: String,
        val ownerName: String,
        val customerName: String,
        val summary: String,
        val nextFocus: String,
        val version: Int,
        val items: List<PlanItem>,
    )

    /**
     * Goes through parsePlan and savePlan using the same five keys.
     */
    data class PlanItem(
        val id: String,
        val title: String,
        val status: String,
        val dueDate: String,
        val result: String,
    )

    data class PlanPage(
        val items: List<Plan>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
    )

    data class SignalPage(
        val items: List<OperatingSignal>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
    )

    data class StatusCount(
        val status: String,
        val count: Int,
    )


    /**
     * The list form of a task; TaskDetail adds problem, acceptance data, attachments, history and
     * reports.
     */
    data class Task(
        val id: String,
        val title: String,
        val status: String,
        val dueDate: String = "",
        val revision: Int? = null,
        val customerName: String = "",
        val ownerName: String = "",
        val assigneeName: String = "",
        val ownerId: String = "",
        val assignedTo: String = "",
        val result: String = "",
        val acceptedAt: String = "",
        val completionNoticeAt: String = "",
        val eventId: String = "",
        val eventAction: String = "",
    )

    /**
     * Built by getTask; its id and mime are what downloadTaskAttachment uses.
     */
    data class TaskAttachment(
        val id: String,
        val category: String,
        val filename: String,
        val mime: String,
        val size: Long,
        val createdAt: String = "",
        val uploaderName: String = "",
    )

    /**
     * Shared by getTask and getWorkDetail.
     */
    data class TaskHistoryEvent(val id: String, val action: String, val createdAt: String, val actorName: String)

    data class TaskDetail(
        val id: String,
        val title: String,
        val status: String,
        val dueDate: String = "",
        val customerName: String = "",
        val ownerName: String = "",
        val assigneeName: String = "",
        val ownerId: String = "",
        val assignedTo: String = "",
        val problem: String = "",
        val nextAction: String = "",
        val result: String = "",
        val acceptedAt: String = "",
        val acceptedByName: String = "",
        val completionNoticeAt: String = "",
        val completionNoticeReadAt: String = "",
        val acceptanceNoticeReadAt: String = "",
        val attachments: List<TaskAttachment> = emptyList(),
        val history: List<TaskHistoryEvent> = emptyList(),
        val revision: Int? = null,
        val acceptanceRequired: Boolean = false,
        val acceptanceCriteria: String = "",
        val submissionResult: String = "",
        val reports: List<String> = emptyList()
    )

    data class TaskPage(
        val items: List<Task>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
    )

    /**
     * sent and total are byte counts for the file currently being staged.
     */
    data class UploadProgress(val filename: String, val sent: Long, val total: Long)

    /**
     * kind is the server's kind or the listing's fallback, and a null totalCents means no total
     * was sent.
     */
    data class WorkItem(
        val id: String,
        val title: String,
        val status: String,
        val customerName: String = "",
        val ownerName: String = "",
        val assigneeName: String = "",
        val revision: Int? = null,
        val description: String = "",
        val dueDate: String = "",
        val validUntil: String = "",
        val promisedDate: String = "",
        val totalCents: Long? = null,
        val createdAt: String = "",
        val kind: String = "",
    )

    /**
     * Built by getWorkDetail; its id and mime are what downloadWorkAttachment uses.
     */
    data class WorkAttachment(
        val id: String,
        val category: String,
        val filename: String,
        val mime: String,
        val size: Long,
    )

    /**
     * raw is the record object itself, including any project_ keys added by getWorkDetail.
     */
    data class WorkDetail(
        val record: WorkItem,
        val raw: JSONObject,
        val attachments: List<WorkAttachment>,
        val history: List<TaskHistoryEvent>,
        val related: List<WorkItem>,
    )


    // Work overview and paged work result types, and a status-count helper.
    data class WorkOverview(
        val summary: Map<String, List<StatusCount>>,
        val totals: Map<String, Long>,
        val overdueTasks: Int,
        val erpMessage: String,
    ) {
        // Sums every row with that status, so duplicate rows add up, and an unknown kind gives 0.
        // Example: rows (a, 3) and (a, 2) give 5 for status a.
        fun countStatus(kind: String, status: String): Int = summary[kind].orEmpty().filter { it.status == status }.sumOf { it.count }
    }

    /**
     * The same paging shape as TaskPage, but holding WorkItem records.
     */
    data class WorkPage(val items: List<WorkItem>, val total: Int, val page: Int, val pageSize: Int)

}
