package com.privilio.crm.debug.data

import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CrmApi {

    /** Uploads one attachment to a customer; the staged upload is cleaned up once the request succeeds. */
    @Throws(Throwable::class)
    fun uploadCustomerAttachment(
        customerId: String,
        category: String,
        file: AttachmentUpload,
        idempotencyKey: String = UUID.randomUUID().toString()
    ): CustomerAttachment {
        // Encoding keeps a "/" in the id from splitting the path; "a/b" becomes "a%2Fb".
        val enc = URLEncoder.encode(customerId, "utf-8")
        val fields = JSONObject().put("category", category)
        // The default idempotency key is new on every call. A caller retrying the same upload must
        // pass the key it used the first time.
        val j = authedJson(
            "POST", "/api/v1/customers/$enc/attachments", fields, idempotencyKey,
            resumableBody(fields, listOf(file), "customers", asArray = false)
        )
        // Cleanup runs only after authedJson returns, so a failed upload leaves the staged files
        // in place and the call can be retried with the same idempotency key.
        cleanupStagedUploads("customers", listOf(file))
        // The response may wrap the record in "attachment" or return it flat, so both shapes are
        // read.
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
        val enc = URLEncoder.encode(customerId, "utf-8")
        val attEnc = URLEncoder.encode(attachment.id, "utf-8")
        // fallbackMime is used only when the server declares no MIME type.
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
        // Only page 1 is requested, so contacts beyond the first server page are never returned.
        val j = authedGet("/api/v1/work/contacts?page=1&customer=$enc")
        val arr = j.optJSONArray("items") ?: return emptyList()
        val result = mutableListOf<Contact>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val st = c.optString("status")
            // The status is compared by exact string match; any other status value, including an
            // empty one, is kept.
            if (st == "停用" || st == "离职") continue
            result.add(parseContact(c))
        }
        return result
    }

    /** Follow-up feed, read from `items` with `followups` accepted as a fallback. */
    @Throws(Throwable::class)
    fun listFollowUps(customerId: String): List<FollowUp> {
        val enc = URLEncoder.encode(customerId, "utf-8")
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
        // A blank opportunityId is left out of the body rather than sent empty.
        if (!opportunityId.isNullOrBlank()) body.put("opportunity_id", opportunityId)
        if (communicationOnly) body.put("communication_only", true)
        if (communication != null) body.put("communication", communication)
        // As with uploads, a retry only deduplicates if the caller reuses the earlier
        // idempotencyKey.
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
        val j = authedGet("/api/v1/session")
        // The session may nest the user under "user" or return it flat. modules stays null when
        // absent, which is distinct from an empty set.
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
        // getJSONObject throws on a non-object entry, so one malformed item fails the whole page,
        // unlike contacts and users, which skip it.
        for (i in 0 until arr.length()) items.add(parseTask(arr.getJSONObject(i)))
        // Missing fields fall back to the request. With 7 items and no "total", total is 7. The
        // response key read is "pageSize", while the query sends page_size.
        return TaskPage(items, j.optInt("total", items.size), j.optInt("page", page), j.optInt("pageSize", pageSize))
    }

    @Throws(Throwable::class)
    fun listAssignableUsers(): List<AssignableUser> {
        val j = authedGet("/api/v1/users?compact=1")
        val arr = j.optJSONArray("items") ?: return emptyList()
        val users = mutableListOf<AssignableUser>()
        for (i in 0 until arr.length()) {
            val user = arr.optJSONObject(i) ?: continue
            // A missing "active" counts as 1. Any other value, such as 0, drops the user.
            if (user.optInt("active", 1) != 1) continue
            val id = user.optString("id")
            val name = user.optString("name").ifBlank { user.optString("username") }
            // Users with a blank id, or with both name and username blank, are dropped.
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
        // kind is encoded as a path segment as well, so it cannot add segments or query
        // parameters.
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
        for (i in 0 until arr.length()) items.add(parseWorkItem(arr.getJSONObject(i), kind))
        return WorkPage(items, j.optInt("total", items.size), j.optInt("page", page), j.optInt("pageSize", pageSize))
    }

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
            // A kind whose value is not an array maps to an empty list. Non-object rows are
            // skipped.
            val rows = root.optJSONArray(kind) ?: JSONArray()
            summary[kind] = buildList {
                for (i in 0 until rows.length()) {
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
            // Non-numeric totals read as 0.
            totals[kind] = totalRoot.optLong(kind)
        }
        val erp = j.optJSONObject("erp")
        return WorkOverview(
            summary, totals, j.optInt("overdue_tasks"),
            erp?.optString("message") ?: ""
        )
    }

}
