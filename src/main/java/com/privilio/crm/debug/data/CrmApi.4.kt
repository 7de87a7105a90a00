package com.privilio.crm.debug.data

import java.io.FileInputStream
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class CrmApi {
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
      if (file != null) {
        // The file is read in 64 KiB chunks, so large attachments are hashed without loading them
        // whole into memory.
        FileInputStream(upload.file).use { stream ->
          val buffer = ByteArray(65536)
          while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
          }
        }
      } else {
        // Inline content is hashed as its UTF-8 bytes.
        digest.update(upload.content.toByteArray(Charsets.UTF_8))
      }
      // Each entry reads filename:source-file-name:hex digest, with "inline" standing in for the
      // source name when no file is given. A SHA-256 digest is 32 bytes, so the hex part is always
      // 64 characters.
      upload.filename + ':' + (upload.file?.name ?: "inline") + ':' + digest.digest().joinToString("") { "%02x".format(it) }
    }
    // The caller's key is combined with the serialized body and every attachment fingerprint, so a
    // change in any field or attachment byte changes what is passed on.
    val effectiveKey = taskRequestKey(idempotencyKey, body.toString(), fingerprint)
    val response = authedJson("POST", "/api/v1/work/tasks", body, effectiveKey, resumableBody(body, attachments, "tasks"))
    // Cleanup runs only after the request returned. An exception from authedJson skips it.
    cleanupStagedUploads("tasks", attachments)
    return parseTask(response.optJSONObject("record") ?: response)
  }

  fun getWork(kind: String, id: String): WorkItem {
    val response = authedGet("/api/v1/work/${URLEncoder.encode(kind, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}")
    // The nested record is used only when it is a JSON object. Otherwise the whole response is
    // parsed.
    val record = if (response.has("record") && response.opt("record") is JSONObject) response.getJSONObject("record") else response
    return parseWorkItem(record)
  }

  fun listProjectTasks(id: String, page: Int = 1): WorkPage {
    val response = authedGet("/api/v1/work/projects/${URLEncoder.encode(id, "UTF-8")}/tasks?page=$page")
    val rows = response.optJSONArray("items") ?: JSONArray()
    val items = (0 until rows.length()).map { index -> parseWorkItem(rows.getJSONObject(index), "tasks") }
    return WorkPage(items, response.optInt("total"), response.optInt("page", page), response.optInt("pageSize", 25))
  }

  fun downloadProjectDocument(id: String): DownloadedAttachment =
    authedBytes("/api/v1/work/documents/${URLEncoder.encode(id, "UTF-8")}/download", "application/octet-stream")

  fun getWorkDetail(kind: String, id: String): WorkDetail {
    val response = authedGet("/api/v1/work/${URLEncoder.encode(kind, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}")
    val record = response.optJSONObject("record") ?: response
    // Project members and related rows are copied into the record under project_ keys before
    // parsing, so both the parsed item and the raw record carry them.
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

  fun downloadWorkAttachment(kind: String, recordId: String, attachment: WorkAttachment): DownloadedAttachment =
    authedBytes("/api/v1/work/${URLEncoder.encode(kind, "UTF-8")}/${URLEncoder.encode(recordId, "UTF-8")}/attachment?id=${URLEncoder.encode(attachment.id, "UTF-8")}", attachment.mime)

  fun createWork(
    kind: String,
    body: JSONObject,
    idempotencyKey: String = java.util.UUID.randomUUID().toString(),
    attachments: List<AttachmentUpload> = emptyList(),
  ): WorkItem {
    val response = authedJson(
      "POST",
      """/api/v1/work/${URLEncoder.encode(kind, "UTF-8")}""",
      body,
      idempotencyKey,
      if (attachments.isEmpty()) null else resumableBody(body, attachments, kind),
    )
    cleanupStagedUploads(kind, attachments)
    return parseWorkItem(response.optJSONObject("record") ?: response, kind)
  }

  fun capabilities(): JSONObject =
    try { authedGet("/api/v1/capabilities") } catch (error: ApiException) { if (error.code == 404) JSONObject() else throw error }

  fun listNotifications(page: Int = 1): NoticePage {
    val response = try { authedGet("/api/v1/notifications?page=$page") } catch (error: ApiException) {
      // A 404 means notifications are unavailable, so a disabled, empty page with size 20 is
      // returned.
      if (error.code == 404) return NoticePage(false, emptyList(), 0, 0, 20) else throw error
    }
    val rows = response.optJSONArray("items") ?: JSONArray()
    return NoticePage(
      response.optBoolean("enabled"),
      (0 until rows.length()).map { index ->
        val item = rows.getJSONObject(index)
        // A notice counts as read when read_at is present and not null. A missing id, entity_id or
        // type throws.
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
    // When the total is absent, it falls back to the number of plans on this page.
    return PlanPage(plans, response.optInt("total", plans.size), response.optInt("page", page), response.optInt("pageSize", 25))
  }

  fun getPlan(id: String): Plan =
    parsePlan(authedGet("/api/v1/plans/${URLEncoder.encode(id, "UTF-8")}"))

  fun createPlan(periodType: String, start: String, end: String, title: String = "", fromPlan: String? = null): String {
    val body = JSONObject()
      .put("period_type", periodType).put("period_start", start).put("period_end", end)
    if (title.isNotBlank()) body.put("title", title)
    if (fromPlan != null) body.put("from_plan", fromPlan)
    // Every call makes a fresh key, so two calls never share one.
    return authedWrite("POST", "/api/v1/plans", body, java.util.UUID.randomUUID().toString()).optString("id")
  }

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
    // Any other action name throws IllegalArgumentException before a request is made.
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
}
