package stubs.crmserver

import org.json.JSONArray
import org.json.JSONObject

/** Task statuses after which a task no longer counts as open. */
val FINISHED_TASK_STATUSES = setOf("已完成", "已关闭", "已取消")

/** Stores a new task from its owner to its assignee, waiting to be accepted, and answers it. */
fun CrmServer.newTask(title: String, owner: JSONObject, assignee: JSONObject, fields: JSONObject = JSONObject()): JSONObject {
    val task = JSONObject().put("id", nextId("t")).put("title", title).put("status", "待处理").put("due_date", "")
        .put("owner_id", owner.getString("id")).put("owner_name", owner.getString("name"))
        .put("assigned_to", assignee.getString("id")).put("assignee_name", assignee.getString("name"))
        .put("customer_name", "").put("result", "").put("accepted_at", "").put("completion_notice_at", "")
        .put("revision", 1).put("created_at", now()).put("attachments", JSONArray()).put("history", JSONArray())
    fields.keys().forEach { task.put(it, fields.get(it)) }
    history(task, "create", owner)
    rows("tasks").add(task)
    return task
}

fun CrmServer.isOverdue(task: JSONObject): Boolean =
    task.optString("status") !in FINISHED_TASK_STATUSES && task.optString("due_date").let { it.isNotBlank() && it < today().toString() }

/** A manager sees every task; anyone else the tasks they own or are assigned. */
fun CrmServer.visibleTasks(me: JSONObject): List<JSONObject> = rows("tasks").filter {
    isManager(me) || it.optString("owner_id") == me.getString("id") || it.optString("assigned_to") == me.getString("id")
}

internal fun CrmServer.taskRoutes() {
    route("GET", "/api/v1/work/tasks") { call ->
        val me = call.meId
        val status = call.query["status"].orEmpty()
        val rows = visibleTasks(call.me).filter { task ->
            (call.query["task_scope"] != "mine" || task.optString("assigned_to") == me) &&
                (status.isEmpty() || if (status == "逾期") isOverdue(task) else task.optString("status") == status) &&
                when (call.query["view"]) {
                    "unfinished" -> task.optString("status") !in FINISHED_TASK_STATUSES
                    "assigned-pending" -> task.optString("assigned_to") == me && task.optString("status") == "待处理"
                    "creator-notices" -> task.optString("owner_id") == me && task.optString("completion_notice_at").isNotBlank() &&
                        task.isNull("completion_notice_read_at")
                    else -> true
                }
        }.reversed()
        page(rows, call, call.int("page_size", 10))
    }
}

internal fun CrmServer.overviewRoutes() {
    // Counted from the stored records; records marked synthetic count only when asked for.
    route("GET", "/api/v1/work/overview") { call ->
        val summary = JSONObject()
        val totals = JSONObject()
        for (kind in listOf("quotes", "cases", "orders", "opportunities", "inquiries", "projects")) {
            val rows = rows(kind).filter { call.flag("include_synthetic") || !it.optBoolean("synthetic") }
            summary.put(kind, JSONArray(rows.groupingBy { it.optString("status") }.eachCount().map { (status, count) -> JSONObject().put("status", status).put("count", count) }))
            totals.put(kind, rows.sumOf { it.optLong("total_cents") })
        }
        JSONObject().put("summary", summary).put("totals", totals).put("overdue_tasks", visibleTasks(call.me).count { isOverdue(it) })
    }
}
