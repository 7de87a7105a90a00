// The stand-in CRM server's personal items: each user's own to-dos, memos and reminders, grouped by Shanghai day,
// saved, done, snoozed and deleted with their revision, and the reminder schedule the app arms as local alarms.
package stubs.crmserver

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** The field's text, or null where it is absent, JSON null or blank. */
private fun JSONObject.optional(field: String): String? = if (isNull(field)) null else getString(field).ifBlank { null }

/** overdue, today, future or undated: the due day, else the remind day, against today in Asia/Shanghai. */
private fun CrmServer.personalGroup(item: JSONObject): String {
    val at = item.optional("due_at") ?: item.optional("remind_at") ?: return "undated"
    val day = Instant.parse(at).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate()
    return if (day < today()) "overdue" else if (day > today()) "future" else "today"
}

private fun CrmServer.personalItems(call: Call) = rows("personal_items").filter { it.getString("user_id") == call.meId }

/** The signed-in user's own item, or 404. */
private fun CrmServer.ownItem(call: Call): JSONObject = personalItems(call).firstOrNull { it.getString("id") == call.param("id") } ?: throw Fail(404, "事项不存在")

/** Takes the saved fields; done is kept as 0/1, as the client reads it, and the customer's name goes with its id. */
private fun CrmServer.fill(item: JSONObject, body: JSONObject): JSONObject {
    if (body.optString("content").isBlank()) throw Fail(400, "请填写内容")
    val customer = body.optional("customer_id")?.let { find("customers", it) }
    return item.put("kind", body.optString("kind", "todo")).put("content", body.getString("content"))
        .put("customer_id", customer?.getString("id") ?: JSONObject.NULL).put("customer_name", customer?.optString("name").orEmpty())
        .put("due_at", body.optional("due_at") ?: JSONObject.NULL).put("remind_at", body.optional("remind_at") ?: JSONObject.NULL)
        .put("done", if (body.optBoolean("done")) 1 else 0)
}

internal fun CrmServer.personalRoutes() {
    // Open items by group (50 a page, ordered by their time), or the done ones; unread counts the open items whose
    // reminder is due.
    route("GET", "/api/v1/personal-items") { call ->
        val open = personalItems(call).filter { it.getInt("done") == 0 }.onEach { it.put("group", personalGroup(it)) }
        val group = call.query["group"] ?: "all"
        val listed = if (call.flag("done")) personalItems(call).filter { it.getInt("done") == 1 } else open.filter { group == "all" || it.getString("group") == group }
        val now = Instant.now()
        page(listed.sortedBy { it.optional("due_at") ?: it.optional("remind_at") ?: "~" }, call, 50)
            .put("unread", open.count { item -> item.optional("remind_at")?.let { !Instant.parse(it).isAfter(now) } == true })
            .put("groups", JSONObject(listOf("overdue", "today", "future", "undated").associateWith { g -> open.count { it.getString("group") == g } }))
    }
    // Each open item's reminder, keyed by a SHA-256 of its id and time, so a moved reminder is a new key.
    route("GET", "/api/v1/personal-items/schedule") { call ->
        JSONObject().put("items", JSONArray(personalItems(call).filter { it.getInt("done") == 0 }.mapNotNull { item ->
            item.optional("remind_at")?.let { at -> JSONObject().put("key", sha256("${item.getString("id")}|$at".toByteArray())).put("id", item.getString("id")).put("remind_at", at) }
        }))
    }
    // The client names a new item's id.
    route("POST", "/api/v1/personal-items") { call ->
        val id = call.body.getString("id")
        if (rows("personal_items").any { it.getString("id") == id }) throw Fail(409, "事项已存在")
        val item = fill(JSONObject().put("id", id).put("user_id", call.meId).put("revision", 1).put("created_at", now()), call.body)
        rows("personal_items").add(item)
        JSONObject().put("item", item)
    }
    route("PUT", "/api/v1/personal-items/{id}") { call ->
        val item = ownItem(call)
        revise(item, call.body.optInt("revision", -1))
        JSONObject().put("item", fill(item, call.body))
    }
    route("POST", "/api/v1/personal-items/{id}/snooze") { call ->
        val item = ownItem(call)
        val until = Instant.parse(call.body.getString("until")).toString()
        revise(item, call.body.optInt("revision", -1))
        JSONObject().put("item", item.put("remind_at", until))
    }
    route("DELETE", "/api/v1/personal-items/{id}") { call ->
        val item = ownItem(call)
        revise(item, call.body.optInt("revision", -1))
        rows("personal_items").remove(item)
        JSONObject()
    }
}
