package com.privilio.crm.debug.data

import java.net.URLEncoder
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class CrmApi {

    /**
     * Identity, period, status and version come from the top-level object, while title, summary,
     * next_focus and items come from the nested "data". If "data" is missing, those fields all
     * become empty strings.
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
            revision = json.optInt("version"),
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
        // Each segment is encoded on its own, so a "/" inside kind, id or action stays within that
        // segment and cannot add path levels.
        val path =
            "/api/v1/work/${URLEncoder.encode(kind, Charsets.UTF_8.name())}/" +
                "${URLEncoder.encode(id, Charsets.UTF_8.name())}/" +
                URLEncoder.encode(action, Charsets.UTF_8.name())
        val body = JSONObject().put("revision", revision)
        if (reason.isNotBlank()) body.put("reason", reason)
        // Keys from extra are copied after revision and reason, so an extra key of the same name
        // overwrites them.
        extra?.let { source ->
            val keys = source.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                body.put(key, source.get(key))
            }
        }
        // Every call makes a new idempotency key, so two separate calls with identical arguments
        // never share one.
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
     * optString(key, fallback) uses the fallback only when the key is absent or JSON null. An
     * empty string is kept as it is, unlike the ifBlank chains, which also skip empty values.
     */
    private fun parseCustomer(c: JSONObject): Customer = Customer(
        id = c.optString("id"),
        name = c.optString("name", c.optString("customer_name")),
        code = c.optString("code", c.optString("customer_code")),
        shortName = c.optString("short_name", c.optString("shortName")),
        contact = c.optString("contact"),
        contactPhone = c.optString("phone").ifBlank { c.optString("mobile") }
            .ifBlank { c.optString("contact_phone") },
        phone = c.optString("phone"),
        mobile = c.optString("mobile"),
        email = c.optString("email"),
        region = c.optString("region"),
        address = c.optString("address"),
        industry = c.optString("industry"),
        type = c.optString("customer_type"),
        level = c.optString("level"),
        status = c.optString("status"),
        ownerId = c.optString("owner_id"),
        ownerName = c.optString("owner_name", c.optString("ownerName", c.optString("owner"))),
        source = c.optString("source", c.optString("customer_source")),
        poolState = c.optString("pool_state")
    )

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

    private fun parseTask(t: JSONObject): Task = Task(
        id = t.optString("id"),
        title = t.optString("title", t.optString("name", "任务")),
        status = t.optString("status"),
        dueDate = t.optString("due_date", t.optString("dueDate")),
        customer = t.optString("customer_name", t.optString("customerName")),
        owner = t.optString("owner_name", t.optString("ownerName")),
        assignee = t.optString("assignee_name", t.optString("assigneeName")),
        ownerId = t.optString("owner_id", t.optString("ownerId")),
        assignedTo = t.optString("assigned_to", t.optString("assignedTo")),
        result = t.optString("result"),
        acceptedAt = t.optString("accepted_at"),
        completionNoticeAt = t.optString("completion_notice_at"),
        eventId = t.optString("event_id"),
        action = t.optString("action"),
        revision = if (t.has("revision") && !t.isNull("revision")) t.optInt("revision") else null
    )

    fun getTask(id: String): TaskDetail {
        val source = authedGet("/api/v1/work/tasks/${URLEncoder.encode(id, Charsets.UTF_8.name())}")
        // The task may come wrapped in "record" or "data", or as the top-level object itself
        val t = when {
            // "record" is used only when it holds an object. Otherwise a top-level "id" marks the
            // source itself as the task. After that, "data" is tried, and the source is the last
            // fallback.
            source.has("record") && source.opt("record") is JSONObject -> source.getJSONObject("record")
            source.has("id") -> source
            else -> source.optJSONObject("data") ?: source
        }
        // Attachments and history are read from the outer response, not from the unwrapped task.
        val attachments = source.optJSONArray("attachments") ?: JSONArray()
        val history = source.optJSONArray("history") ?: JSONArray()
        val acceptanceRequired = t.optBoolean("acceptance_required")
        val acceptanceCriteria = t.optString("acceptance_criteria")
        val completionResult = t.optJSONObject("completion_submission")?.optString("result").orEmpty()
        val reports = buildList {
            val arrayReports = t.optJSONArray("task_reports") ?: JSONArray()
            for (index in 0 until arrayReports.length()) {
                // getJSONObject throws if an entry is not an object. Attachments and history skip
                // such entries instead.
                val report = arrayReports.getJSONObject(index)
                add(
                    buildString {
                        append(report.optString("actor_name"))
                        // isNull is true for both a missing key and a JSON null, so the percentage
                        // is left out in either case.
                        append(if (report.isNull("progress_percent")) "" else " · ${report.optInt("progress_percent")}%")
                        append(" · ${report.optString("created_at")}\n")
                        append(report.optString("summary"))
                        append("\n阻碍 / 支持：${report.optString("risks")}")
                        append("\n下一步跟进：${report.optString("next_steps")}")
                    }
                )
            }
            // Acceptance entries are added after all execution reports, so reports always come
            // first in the list.
            val acceptances = t.optJSONArray("acceptance_history") ?: JSONArray()
            for (index in 0 until acceptances.length()) {
                val acceptance = acceptances.getJSONObject(index)
                add(
                    "${acceptance.optString("actor_name")} · ${acceptance.optString("decision")} · " +
                        "${acceptance.optString("at")}\n${acceptance.optString("reason")}"
                )
            }
        }
        return TaskDetail(
            id = t.optString("id"),
            title = t.optString("title", t.optString("name", "任务")),
            status = t.optString("status"),
            dueDate = t.optString("due_date", t.optString("dueDate")),
            customer = t.optString("customer_name", t.optString("customerName")),
            owner = t.optString("owner_name", t.optString("ownerName")),
            assignee = t.optString("assignee_name", t.optString("assigneeName")),
            ownerId = t.optString("owner_id", t.optString("ownerId")),
            assignedTo = t.optString("assigned_to", t.optString("assignedTo")),
            problem = t.optString("problem").ifBlank { t.optString("description") }
                .ifBlank { t.optString("content") },
            nextAction = t.optString("next_action", t.optString("nextAction")),
            result = t.optString("result"),
            acceptedAt = t.optString("accepted_at", t.optString("acceptedAt")),
            acceptedBy = t.optString("accepted_by_name", t.optString("acceptedByName")),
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
            completionResult = completionResult,
            executionReports = reports
        )
    }

}
