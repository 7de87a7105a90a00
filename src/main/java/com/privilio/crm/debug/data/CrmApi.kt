package com.privilio.crm.debug.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class CrmApi(private val tokenStore: TokenStore, private val onUnauthorized: (() -> Unit)? = null) {
    val uploadProgress = MutableStateFlow<UploadProgress?>(null)
    private val json = "application/json; charset=utf-8".toMediaType()
    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Only crm_session is kept. Any other cookie in the response is dropped.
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
                    if (host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")) || host == "localhost") hostOnlyDomain(host)
                    else domain(host)
                }
                .build()
            return listOf(cookie)
        }
    }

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

    private val retryInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Only GETs and requests carrying an Idempotency-Key are repeated, so a POST without a key
        // is sent only once.
        val eligibleForRetry = request.method == "GET" || request.header("Idempotency-Key") != null
        if (!eligibleForRetry) return@Interceptor chain.proceed(request)
        var lastError: IOException? = null
        repeat(3) { attempt ->
            try {
                val response = chain.proceed(request)
                // Up to three attempts. A 502, 503 or 504 is retried, except on the third attempt,
                // where the response is returned as it is.
                if (response.code !in setOf(502, 503, 504) || attempt == 2) return@Interceptor response
                // The discarded response is closed before retrying so its connection is released.
                response.close()
            } catch (error: IOException) {
                lastError = error
                if (attempt == 2) throw error
            }
            // Blocks the calling thread for 350 ms after the first attempt and 1 s after the
            // second, so the worst case adds 1.35 s on top of the request timeouts.
            Thread.sleep(if (attempt == 0) 350L else 1_000L)
        }
        throw lastError ?: IOException("请求重试失败")
    }

    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(originInterceptor)
        .addInterceptor(retryInterceptor)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun root(): String = tokenStore.baseUrl.trimEnd('/')

    fun personalItems(done: Boolean = false, page: Int = 1, group: String = "all"): JSONObject = authedJson("GET", "/api/v1/personal-items?done=${if (done) 1 else 0}&page=$page&group=$group", null, null)

    fun personalAlerts(): JSONObject = authedJson("GET", "/api/v1/personal-items/alerts", null, null)

    fun personalSchedule(): JSONObject = authedJson("GET", "/api/v1/personal-items/schedule", null, null)

    private fun personalMutation(id: String, block: () -> JSONObject): JSONObject {
        // personalChanged runs only when the request returns. If it throws, the change is not
        // recorded.
        tokenStore.beginPersonalMutation()
        return block().also { tokenStore.personalChanged(id) }
    }

    /**
     * If revision is present, this is a PUT to /{id}. Otherwise it is a POST to the collection.
     * Both need an id.
     */
    fun savePersonalItem(body: JSONObject): JSONObject = personalMutation(body.getString("id")) { authedJson(if (body.has("revision")) "PUT" else "POST", "/api/v1/personal-items" + if (body.has("revision")) "/${body.getString("id")}" else "", body, null) }

    fun readPersonalItem(id: String): JSONObject = personalMutation(id) { authedJson("POST", "/api/v1/personal-items/$id/read", JSONObject(), null) }

    fun deletePersonalItem(id: String, revision: Int): JSONObject = personalMutation(id) { authedJson("DELETE", "/api/v1/personal-items/$id", JSONObject().put("revision", revision), null) }

    fun snoozePersonalItem(id: String, revision: Int, until: String): JSONObject = personalMutation(id) { authedJson("POST", "/api/v1/personal-items/$id/snooze", JSONObject().put("revision", revision).put("until", until), null) }

    fun login(username: String, password: String): Session {
        val body = JSONObject().put("username", username).put("password", password).toString().toRequestBody(json)
        // The same body is reused for the fallback, since it is built from bytes and can be sent
        // again.
        val mobileSession = tryMobileLogin(body)
        if (mobileSession != null) return mobileSession

        // 移动端会话不可用时，回退到 Web Cookie 登录链路。
        return webCookieLogin(body)
    }

    private fun tryMobileLogin(body: okhttp3.RequestBody): Session? {
        val request = Request.Builder()
            .url("${root()}/api/v1/mobile/session")
            .header("X-App-Id", "YOUR_APP_ID")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            val error = runCatching { JSONObject(raw.orEmpty()) }.getOrDefault(JSONObject())
            val message = error.optString("error")
            // 404 means there is no mobile endpoint, so login falls back to the web cookie flow.
            if (response.code == 404) return null
            // 401 仅在提示“重新登录”或“Not Found”时回退；
            // 其他 401 和 403 来源校验属于真实结果，直接报错。
            if (response.code == 401 && (message.contains("重新登录") || message.contains("Not Found"))) return null
            if (response.code == 403 && message.contains("来源")) throw ApiException(response.code, message.ifBlank { "请求来源校验失败" })
            // Any other 401 or 403 is a real rejection and is thrown. Other failures fall back to
            // the cookie flow.
            if (!response.isSuccessful) {
                if (response.code == 401 || response.code == 403) throw ApiException(response.code, message.ifBlank { "登录失败" })
                return null
            }
            // A success response without access_token also falls back. If refresh_token or user is
            // missing, getString or getJSONObject throws.
            if (!error.has("access_token")) return null
            val accessToken = error.getString("access_token")
            val refreshToken = error.getString("refresh_token")
            val user = error.getJSONObject("user")
            tokenStore.resetPersonalReminders()
            tokenStore.accessToken = accessToken
            tokenStore.refreshToken = refreshToken
            tokenStore.sessionCookie = null
            tokenStore.authMode = "bearer"
            return Session(accessToken, refreshToken, user.optString("name", user.optString("username")), user.optString("role"))
        }
    }

    private fun webCookieLogin(body: okhttp3.RequestBody): Session {
        val request = Request.Builder().url("${root()}/api/v1/session").post(body).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string()
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) throw ApiException(response.code, json.optString("error", "登录失败"))
            // The session is stored by cookieJar.saveFromResponse during the call above, so this
            // checks whether the server actually set crm_session.
            if (tokenStore.sessionCookie.isNullOrBlank()) throw ApiException(500, "登录成功但未收到会话 Cookie，请检查服务地址是否为 CRM 根域名")
            tokenStore.resetPersonalReminders()
            tokenStore.accessToken = null
            tokenStore.refreshToken = null
            tokenStore.authMode = "cookie"
            val user = when {
                json.has("user") && json.get("user") is JSONObject -> json.getJSONObject("user")
                json.has("id") -> json
                json.optJSONObject("user") != null -> json.getJSONObject("user")
                else -> json
            }
            return Session("", "", user.optString("name", user.optString("username", "已登录")), user.optString("role"))
        }
    }

    fun logout() {
        if (tokenStore.authMode == "bearer") {
            val accessToken = tokenStore.accessToken
            val refreshToken = tokenStore.refreshToken
            val body = JSONObject().put("refresh_token", refreshToken ?: "").toString().toRequestBody(json)
            val builder = Request.Builder().url("${root()}/api/v1/mobile/session").delete(body)
            if (!accessToken.isNullOrBlank()) builder.header("Authorization", "Bearer $accessToken")
            // Server errors are ignored, so local credentials are always cleared below.
            runCatching { client.newCall(builder.build()).execute().close() }
        } else {
            val request = Request.Builder().url("${root()}/api/v1/session").delete().build()
            runCatching { client.newCall(request).execute().close() }
        }
        tokenStore.clear()
    }

}
