/*
 * A small working replacement of the CRM server, for running and testing the app here, where the real server
 * can't be had. It answers the JSON-over-HTTP API that data/CrmApi calls (paths under /api/v1), keeps all its data
 * in memory, and knows the accounts listed in accounts.json beside this file. The README has the command that
 * starts it on 127.0.0.1 with the port as its argument; the tests start it in-process on a free port.
 *
 * Conventions: bearer tokens from POST /mobile/session and the crm_session cookie from POST /session; 401 for a
 * missing, expired or revoked credential; errors as {"error": "..."}; paged lists answer items, total, page and
 * pageSize; revision/version checked on writes (409 on a stale one) and bumped; a repeated Idempotency-Key with the
 * same request returns the first answer; files come staged (/uploads/{kind}) or inline (base64).
 */
package stubs.crmserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Ends a request with this status and {"error": message}. */
class Fail(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap()) {
    constructor(json: JSONObject, status: Int = 200, headers: Map<String, String> = emptyMap()) : this(status, json.toString().toByteArray(), headers = headers)
}

/** One request: path parameters, query, JSON body and the signed-in account (null on public routes). */
class Call(private val exchange: HttpExchange, val params: Map<String, String>, val user: JSONObject?, val raw: ByteArray) {
    val method: String get() = exchange.requestMethod
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }
    val body: JSONObject by lazy { runCatching { JSONObject(String(raw)) }.getOrDefault(JSONObject()) }
    val me: JSONObject get() = user ?: throw Fail(401, "请重新登录")
    val meId: String get() = me.getString("id")
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String = params.getValue(name)
    fun int(name: String, default: Int): Int = query[name]?.toIntOrNull() ?: default
    fun flag(name: String): Boolean = query[name] == "1"
    /** A record marked synthetic counts only when the request asks for them. */
    fun counted(row: JSONObject): Boolean = flag("include_synthetic") || !row.optBoolean("synthetic")
}

internal fun String.decoded(): String = URLDecoder.decode(this, Charsets.UTF_8)

class CrmServer(accountsFile: File = File("stubs/crm-server/accounts.json")) {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val public: Boolean, val handler: (Call) -> Any)
    private class Token(val user: JSONObject, var expiresAt: Long, var revoked: Boolean = false)
    private class Staged(val owner: String, val filename: String, val size: Long, val sha256: String, val bytes: ByteArrayOutputStream = ByteArrayOutputStream())

    val accounts: List<JSONObject> = JSONArray(accountsFile.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /** Stored records by kind (tasks, quotes, cases, customers, ...), oldest first. */
    val records = mutableMapOf<String, MutableList<JSONObject>>()
    /** Stored file bytes by attachment id. */
    val files = mutableMapOf<String, ByteArray>()
    /** When false, POST /mobile/session answers 404, as a server without the mobile endpoint does. */
    var mobileSessions = true
    var accessTtlMillis = 3_600_000L
    private var sequence = 0
    private val routes = mutableListOf<Route>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private val cookies = mutableMapOf<String, Token>()
    private val staged = mutableMapOf<String, Staged>()
    private val answered = mutableMapOf<String, Reply>()
    private var http: HttpServer? = null

    init {
        sessionRoutes()
        uploadRoutes()
        taskRoutes()
        overviewRoutes()
        customerRoutes()
        planRoutes()
        workRoutes()
        personalRoutes()
    }

    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        return server.address.port
    }

    fun stop() { http?.stop(0) }

    val url: String get() = "http://127.0.0.1:${http!!.address.port}"

    fun rows(kind: String): MutableList<JSONObject> = records.getOrPut(kind) { mutableListOf() }

    fun find(kind: String, id: String): JSONObject = rows(kind).firstOrNull { it.optString("id") == id } ?: throw Fail(404, "记录不存在")

    fun account(id: String): JSONObject = accounts.firstOrNull { it.getString("id") == id } ?: throw Fail(404, "用户不存在")

    fun nextId(prefix: String): String = "$prefix${++sequence}"

    fun now(): String = Instant.now().toString()

    fun today(): LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))

    /** Lets every access token run out, as if its lifetime had passed. */
    fun expireAccessTokens() = synchronized(this) { accessTokens.values.forEach { it.expiresAt = 0 } }

    /** Revokes every session and refresh token, as a server-side logout of all devices does. */
    fun revokeSessions() = synchronized(this) { (accessTokens.values + refreshTokens.values + cookies.values).forEach { it.revoked = true } }

    fun isRevoked(accessToken: String): Boolean = accessTokens[accessToken]?.revoked ?: true

    /** Registers a handler; {name} in the pattern is one path segment, handed over decoded. */
    fun route(method: String, pattern: String, public: Boolean = false, handler: (Call) -> Any) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)")), names, public, handler)
    }

    /** One page of rows in the list convention: items, total, page and pageSize. */
    fun page(rows: List<JSONObject>, call: Call, pageSize: Int = call.int("page_size", 25)): JSONObject {
        val page = call.int("page", 1).coerceAtLeast(1)
        return JSONObject().put("items", JSONArray(rows.drop((page - 1) * pageSize).take(pageSize)))
            .put("total", rows.size).put("page", page).put("pageSize", pageSize)
    }

    /** Refuses a stale revision (or version) with 409 and bumps it. */
    fun revise(row: JSONObject, given: Int, field: String = "revision") {
        if (given != row.optInt(field)) throw Fail(409, "记录已被他人修改，请刷新后重试")
        row.put(field, given + 1)
    }

    fun history(row: JSONObject, action: String, actor: JSONObject, reason: String = "") {
        if (!row.has("history")) row.put("history", JSONArray())
        row.getJSONArray("history").put(JSONObject().put("id", nextId("h")).put("action", action).put("created_at", now()).put("actor_name", actor.getString("name"))
            .apply { if (reason.isNotBlank()) put("reason", reason) })
    }

    /** Keeps the bytes and answers the attachment's metadata. */
    fun storeFile(filename: String, bytes: ByteArray, category: String, uploader: JSONObject): JSONObject {
        val id = nextId("f")
        files[id] = bytes
        return JSONObject().put("id", id).put("category", category).put("filename", filename)
            .put("mime", URLConnection.guessContentTypeFromName(filename) ?: "application/octet-stream")
            .put("size", bytes.size).put("created_at", now()).put("uploader_name", uploader.getString("name"))
    }

    /** The file an entry carries: {upload_id} of a finished staged upload, or inline {filename, content}. */
    fun takeFile(entry: JSONObject, category: String, me: JSONObject): JSONObject {
        if (entry.has("upload_id")) {
            val upload = staged[entry.getString("upload_id")]?.takeIf { it.owner == me.getString("id") } ?: throw Fail(400, "上传不存在")
            val bytes = upload.bytes.toByteArray()
            if (bytes.size.toLong() != upload.size || sha256(bytes) != upload.sha256) throw Fail(400, "附件上传未完成")
            return storeFile(upload.filename, bytes, category, me)
        }
        return storeFile(entry.getString("filename"), Base64.getDecoder().decode(entry.getString("content")), category, me)
    }

    /** The files of a write's attachments array, stored. */
    fun takeFiles(body: JSONObject, category: String, me: JSONObject): JSONArray {
        val list = body.optJSONArray("attachments") ?: JSONArray()
        return JSONArray((0 until list.length()).map { takeFile(list.getJSONObject(it), category, me) })
    }

    fun download(id: String): Reply {
        val bytes = files[id] ?: throw Fail(404, "附件不存在")
        return Reply(200, bytes, "application/octet-stream")
    }

    /** The listed attachment that the query's id names, with its bytes and type, or 404. */
    fun attachment(list: JSONArray, call: Call): Reply {
        val meta = (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("id") == call.query["id"] } ?: throw Fail(404, "附件不存在")
        return Reply(200, download(meta.getString("id")).body, meta.optString("mime"))
    }

    fun userJson(account: JSONObject): JSONObject = JSONObject().put("id", account.getString("id")).put("name", account.getString("name"))
        .put("username", account.getString("username")).put("role", account.getString("role")).put("job_role", account.getString("job_role"))
        .apply { account.optJSONArray("modules")?.let { put("modules", it) } }

    fun isManager(account: JSONObject): Boolean = account.getString("role") == "manager" || account.getString("job_role") == "manager"

    internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun secret(): String = UUID.randomUUID().toString().replace("-", "")

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val raw = exchange.requestBody.readBytes()
            synchronized(this) { dispatch(exchange, raw) }
        } catch (f: Fail) {
            Reply(JSONObject().put("error", f.message), f.status)
        } catch (e: Exception) {
            Reply(JSONObject().put("error", e.toString()), 500)
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun dispatch(exchange: HttpExchange, raw: ByteArray): Reply {
        val path = exchange.requestURI.rawPath
        for (route in routes) {
            if (route.method != exchange.requestMethod) continue
            val match = route.regex.matchEntire(path) ?: continue
            val user = if (route.public) null else authenticate(exchange)
            val call = Call(exchange, route.names.zip(match.groupValues.drop(1).map { it.decoded() }).toMap(), user, raw)
            val key = exchange.requestHeaders.getFirst("Idempotency-Key")
            if (key == null || route.method == "GET") return answer(route.handler(call))
            // The same key on the same request is one request: the first answer is given again.
            val id = listOf(user?.getString("id"), route.method, path, key, sha256(raw)).joinToString("|")
            answered[id]?.let { return it }
            return answer(route.handler(call)).also { if (it.status < 300) answered[id] = it }
        }
        throw Fail(404, "Not Found")
    }

    private fun answer(result: Any): Reply = when (result) {
        is Reply -> result
        is JSONObject -> Reply(result)
        else -> throw IllegalStateException("unexpected answer $result")
    }

    private fun authenticate(exchange: HttpExchange): JSONObject {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("crm_session=") }?.substringAfter('=')
        val token = bearer?.let { accessTokens[it] } ?: cookie?.let { cookies[it] }
        if (token == null || token.revoked || token.expiresAt < System.currentTimeMillis()) throw Fail(401, "登录已失效")
        return token.user
    }

    private fun checkLogin(body: JSONObject): JSONObject =
        accounts.firstOrNull { it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password") }
            ?: throw Fail(401, "用户名或密码错误")

    private fun issueTokens(account: JSONObject): JSONObject {
        val access = secret(); val refresh = secret()
        accessTokens[access] = Token(account, System.currentTimeMillis() + accessTtlMillis)
        refreshTokens[refresh] = Token(account, Long.MAX_VALUE)
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("user", userJson(account))
    }

    private fun sessionRoutes() {
        route("POST", "/api/v1/mobile/session", public = true) { call ->
            if (!mobileSessions) throw Fail(404, "Not Found")
            issueTokens(checkLogin(call.body))
        }
        route("POST", "/api/v1/session", public = true) { call ->
            val account = checkLogin(call.body)
            val session = secret()
            cookies[session] = Token(account, Long.MAX_VALUE)
            Reply(JSONObject().put("user", userJson(account)), headers = mapOf("Set-Cookie" to "crm_session=$session; Path=/; HttpOnly"))
        }
        route("GET", "/api/v1/session") { call -> JSONObject().put("user", userJson(call.me)) }
        route("POST", "/api/v1/mobile/session/refresh", public = true) { call ->
            val old = refreshTokens[call.body.optString("refresh_token")]
            if (old == null || old.revoked) throw Fail(401, "登录已失效")
            old.revoked = true
            issueTokens(old.user)
        }
        route("DELETE", "/api/v1/mobile/session", public = true) { call ->
            call.header("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it.trim()]?.revoked = true }
            refreshTokens[call.body.optString("refresh_token")]?.revoked = true
            JSONObject()
        }
        route("DELETE", "/api/v1/session", public = true) { call ->
            call.header("Cookie").orEmpty().split(';').map { it.trim() }.filter { it.startsWith("crm_session=") }
                .forEach { cookies[it.substringAfter('=')]?.revoked = true }
            JSONObject()
        }
    }

    private fun uploadRoutes() {
        val kinds = setOf("tasks", "cases", "customers")
        route("POST", "/api/v1/uploads/{kind}") { call ->
            if (call.param("kind") !in kinds) throw Fail(404, "Not Found")
            val body = call.body
            val upload = staged.getOrPut(body.getString("id")) { Staged(call.meId, body.getString("filename"), body.getLong("size"), body.getString("sha256")) }
            JSONObject().put("offset", upload.bytes.size())
        }
        route("PUT", "/api/v1/uploads/{kind}/{id}") { call ->
            val upload = staged[call.param("id")]?.takeIf { it.owner == call.meId } ?: throw Fail(404, "上传不存在")
            val offset = call.body.getLong("offset")
            // A chunk already taken (a repeated PUT) is acknowledged without being appended again.
            if (offset == upload.bytes.size().toLong()) upload.bytes.write(Base64.getDecoder().decode(call.body.getString("content")))
            else if (offset > upload.bytes.size()) throw Fail(409, "上传进度不一致")
            JSONObject().put("offset", upload.bytes.size())
        }
        route("DELETE", "/api/v1/uploads/{kind}/{id}") { call ->
            staged.remove(call.param("id"))
            JSONObject()
        }
    }
}

/** Starts the stand-in on 127.0.0.1; the port is the first argument (8080 when none is given). */
fun main(args: Array<String>) {
    val server = CrmServer()
    val port = server.start(args.firstOrNull()?.toInt() ?: 8080)
    println("CRM stand-in server at http://127.0.0.1:$port (accounts: stubs/crm-server/accounts.json)")
    Thread.currentThread().join()
}
