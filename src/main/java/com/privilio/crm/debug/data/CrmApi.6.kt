package com.privilio.crm.debug.data

import android.content.Context
import android.util.Base64

import java.io.RandomAccessFile
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink

import org.json.JSONArray
import org.json.JSONObject

class CrmApi(context: Context, private val onUnauthorized: (() -> Unit)? = null) {
    private val tokenStore = TokenStore(context)
    private val uploadProgress = MutableStateFlow<UploadProgress?>(null)
    private val json: MediaType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient()

    private fun authedBytesCall(path: String, token: String?): Response {
        val request = Request.Builder().url(root() + path).get()
        token?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }
        return client.newCall(request.build()).execute()
    }

    private fun authedBytes(path: String, fallbackMime: String): DownloadedAttachment {
        val before = tokenStore.getAccessToken()
        var response = authedBytesCall(path, before)
        // A 401 triggers at most one refresh and one retry. The first response is closed on every
        // path so its connection is released.
        if (response.code == 401) {
            val refreshed = try {
                refreshIfNeeded(before)
            } catch (error: Exception) {
                response.close()
                throw error
            }
            if (refreshed) {
                response.close()
                response = authedBytesCall(path, tokenStore.getAccessToken())
            }
        }
        return response.use {
            // A second 401 after refreshing clears stored tokens and notifies the listener before
            // failing.
            if (it.code == 401) { tokenStore.clear(); onUnauthorized?.invoke(); throw ApiException(401, "请重新登录") }
            if (!it.isSuccessful) throw ApiException(it.code, "附件打开失败")
            // A missing body yields an empty array rather than null.
            val bytes = it.body?.bytes() ?: ByteArray(0)
            // Media-type parameters are stripped, e.g. "image/png; charset=x" becomes "image/png".
            DownloadedAttachment(bytes, it.header("Content-Type")?.substringBefore(';') ?: fallbackMime)
        }
    }

    /** Download one complete task attachment. */
    fun downloadTaskAttachment(taskId: String, attachment: TaskAttachment): DownloadedAttachment {
        val task = URLEncoder.encode(taskId, "UTF-8")
        val id = URLEncoder.encode(attachment.id, "UTF-8")
        return authedBytes("/api/v1/work/tasks/$task/attachment?id=$id", attachment.mime)
    }

    private fun parseWorkItem(item: JSONObject, fallbackKind: String = ""): WorkItem {
        val nestedCustomer = when (val value = item.opt("customer")) {
            is JSONObject -> value.optString("name", value.optString("customer_name"))
            is String -> value
            else -> ""
        }
        val snakeCustomer = item.optString("customer_name")
        val camelCustomer = item.optString("customerName")
        // Snake_case wins over camelCase, which wins over the nested customer field.
        val customer = snakeCustomer.ifBlank { camelCustomer }.ifBlank { nestedCustomer }
        // has/isNull checks keep an absent or null total as null instead of 0.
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
        val remark = item.optString("description").ifBlank { item.optString("content") }
            .ifBlank { item.optString("problem") }.ifBlank { item.optString("remark") }
        val dueDate = item.optString("due_date", item.optString("dueDate"))
        val validUntil = item.optString("valid_until", item.optString("validUntil"))
        val promisedDate = item.optString("promised_date", item.optString("promisedDate"))
        return WorkItem(id, title, status, customer, owner, assignee, revision, remark,
            dueDate, validUntil, promisedDate, total, createdAt, rawKind)
    }

    private fun authedGet(path: String): JSONObject = authedJson("GET", path, null, null)

    private fun authedWrite(method: String, path: String, body: JSONObject, key: String): JSONObject =
        authedJson(method, path, body, key)

    private fun resumableBody(body: JSONObject, files: List<AttachmentUpload>, kind: String, array: Boolean = true): RequestBody {
        // Only these kinds have upload routes. Everything else, and an empty list, goes inline.
        if (files.isEmpty() || kind !in setOf("tasks", "cases", "customers")) return attachmentBody(body, files, array)
        val staged = JSONArray()
        try {
            files.forEach { upload ->
                val file = upload.file ?: run {
                    // An entry without a backing file is embedded directly with its content.
                    staged.put(JSONObject().put("filename", upload.filename).put("content", upload.content))
                    return@forEach
                }
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { stream ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) { val read = stream.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
                }
                // 32 digest bytes become 64 lowercase hex characters.
                val sha = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
                // The staged file's name must parse as a UUID or this throws
                // IllegalArgumentException; the same id names the upload session, serves as its
                // idempotency key and is what cleanupStagedUploads later deletes by.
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
                    // The inline body re-sends every file, including ones already staged in this
                    // loop.
                    return attachmentBody(body, files, array)
                }
                // The session offset lets a partial upload resume. It must lie in
                // 0..file.length().
                var offset = session.getLong("offset")
                if (offset < 0L || offset > file.length()) throw IllegalArgumentException("服务端上传进度无效")
                uploadProgress.value = UploadProgress(upload.filename, offset, file.length())
                RandomAccessFile(file, "r").use { source ->
                    source.seek(offset)
                    // 384 KiB is a multiple of 3, so every full chunk encodes to exactly 512 KiB
                    // of Base64 per PUT.
                    val buffer = ByteArray(384 * 1024)
                    while (offset < file.length()) {
                        val read = source.read(buffer)
                        // A read of zero or less before reaching file.length() means the file
                        // shrank after hashing, so the upload stops instead of looping.
                        if (read <= 0) throw IllegalArgumentException("附件文件已发生变化")
                        val next = authedWrite("PUT", "$path/$id", JSONObject().put("offset", offset)
                            .put("content", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)), id).getLong("offset")
                        // The server must report at least offset + read and never more than the
                        // file size. Seeking to the reported offset lets it accept more than this
                        // chunk, and the next read resumes there.
                        if (next < offset + read || next > file.length()) throw IllegalArgumentException("服务端上传进度无效")
                        source.seek(next)
                        offset = next
                        uploadProgress.value = UploadProgress(upload.filename, offset, file.length())
                    }
                }
                staged.put(JSONObject().put("upload_id", id))
            }
            // The body is copied through toString so the caller's JSONObject is left unchanged.
            val outer = JSONObject(body.toString())
            if (array) outer.put("attachments", staged)
            else staged.getJSONObject(0).keys().forEach { outer.put(it, staged.getJSONObject(0).get(it)) }
            return outer.toString().toRequestBody(json).also { uploadProgress.value = null }
        } finally { uploadProgress.value = null }
    }

    // Stream bounded Base64 frames instead of materialising the complete Base64
    // string. Memory is O(1); total Base64 bytes remain exactly ceil(size/3)*4.
    private fun attachmentBody(body: JSONObject, files: List<AttachmentUpload>, array: Boolean = true): RequestBody {
        val clean = JSONObject(body.toString())
        clean.remove("attachments")
        // This drops the closing brace and adds a comma only when other keys remain, e.g. {"a":1}
        // becomes {"a":1,"attachments":[ and {} becomes {"attachments":[.
        val head = clean.toString().dropLast(1) + (if (clean.length() > 0) "," else "") +
            (if (array) "\"attachments\":[" else "")
        return object : RequestBody() {
            override fun contentType() = json
            override fun writeTo(sink: BufferedSink) {
                sink.writeUtf8(head)
                files.forEachIndexed { index, upload ->
                    if (index > 0) sink.writeUtf8(",")
                    sink.writeUtf8((if (array) "{" else "") + "\"filename\":" +
                        JSONObject.quote(upload.filename) + ",\"content\":\"")
                    val file = upload.file
                    if (file == null) sink.writeUtf8(upload.content) else file.inputStream().use { input ->
                        // 48 KiB is an exact Base64 multiple for every block
                        // except the final remainder, so no padding is emitted
                        // mid-stream and the resulting string is canonical.
                        val buffer = ByteArray(48 * 1024)
                        while (true) {
                            var read = 0
                            // InputStream.read may return short counts, so the buffer is filled
                            // completely. That way only the last block can be partial and carry
                            // padding.
                            while (read < buffer.size) {
                                val n = input.read(buffer, read, buffer.size - read)
                                if (n < 0) break
                                read += n
                            }
                            if (read == 0) break
                            sink.writeUtf8(Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP))
                            // A short block means end of file. An exact multiple ends on the next
                            // empty read instead.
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
        if (kind !in setOf("tasks", "cases", "customers")) return
        // Duplicate names are deleted once, and each failure is swallowed by runCatching.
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
}
