/*
 * Holds tasks and their in-app notifications as JSON rows. newTask stores a task as "待处理" at
 * revision 1 and notifies the assignee. Later changes go through the {action} route, which checks
 * and bumps the revision with revise. Depending on the action, it changes the status, attachments
 * or nested report and acceptance lists, appends to the history, and notifies the owner or the new
 * assignee on accept, complete and assign. With acceptance_required, complete only moves the task
 * to "待验收" until review-approve or review-return. visibleTasks gives managers every task and
 * others only those they own or are assigned. isOverdue compares due_date with today's date as
 * text. The list, notification and overview routes all read these same rows.
 */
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
    notify(assignee.getString("id"), task, "task.assigned")
    return task
}

/** Records an in-app notification about a task for one user, unread. */
fun CrmServer.notify(userId: String, task: JSONObject, type: String) {
    rows("notifications").add(JSONObject().put("id", nextId("n")).put("user_id", userId).put("entity_id", task.getString("id"))
        .put("type", type).put("title", task.getString("title")).put("read_at", JSONObject.NULL).put("created_at", now()))
}

/** A task the signed-in user may see, or 404. */
fun CrmServer.visibleTask(call: Call): JSONObject =
    visibleTasks(call.me).firstOrNull { it.getString("id") == call.param("id") } ?: throw Fail(404, "任务不存在")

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
    route("POST", "/api/v1/work/tasks") { call ->
        val body = call.body
        val customer = rows("customers").firstOrNull { it.optString("id") == body.optString("customer_id") }
        val fields = JSONObject().put("problem", body.optString("problem")).put("next_action", body.optString("next_action"))
            .put("due_date", body.optString("due_date")).put("customer_id", customer?.getString("id") ?: "").put("customer_name", customer?.optString("name") ?: "")
            .put("acceptance_required", body.optBoolean("acceptance_required")).put("acceptance_criteria", body.optString("acceptance_criteria"))
            .put("attachments", takeFiles(body, "现场资料", call.me))
        JSONObject().put("record", newTask(body.getString("title"), call.me, account(body.getString("assigned_to")), fields))
    }
    // The signed-in user's task events, newest first: each in-app notification as its task with the notification's id
    // as event_id and its type without "task." as action. Registered before {id}, which would take "notifications".
    route("GET", "/api/v1/work/tasks/notifications") { call ->
        page(rows("notifications").filter { it.getString("user_id") == call.meId }.reversed().map { notice ->
            JSONObject(find("tasks", notice.getString("entity_id")).toString()).put("event_id", notice.getString("id")).put("action", notice.getString("type").removePrefix("task."))
        }, call)
    }
    route("GET", "/api/v1/work/tasks/{id}") { call ->
        val task = visibleTask(call)
        JSONObject().put("record", task).put("attachments", task.getJSONArray("attachments")).put("history", task.getJSONArray("history"))
    }
    route("GET", "/api/v1/work/tasks/{id}/attachment") { call -> attachment(visibleTask(call).getJSONArray("attachments"), call) }
    // Every action checks and bumps the revision, changes the task as its name says and appends to its history.
    route("POST", "/api/v1/work/tasks/{id}/{action}") { call ->
        val task = visibleTask(call)
        val body = call.body
        val me = call.me
        val reason = body.optString("reason")
        revise(task, body.optInt("revision", -1))
        fun addFiles(category: String) = takeFiles(body, category, me).let { files -> (0 until files.length()).forEach { task.getJSONArray("attachments").put(files.get(it)) } }
        fun append(key: String, entry: JSONObject) = task.put(key, (task.optJSONArray(key) ?: JSONArray()).put(entry))
        when (call.param("action")) {
            "accept" -> {
                task.put("status", "处理中").put("accepted_at", now()).put("accepted_by_name", me.getString("name"))
                notify(task.getString("owner_id"), task, "task.accepted")
            }
            "task-report" -> {
                addFiles("进度资料")
                append("task_reports", JSONObject().put("actor_name", me.getString("name")).put("created_at", now()).put("summary", body.optString("summary"))
                    .put("risks", body.optString("risks")).put("next_steps", body.optString("next_steps")).put("progress_percent", body.opt("progress_percent") ?: JSONObject.NULL))
            }
            "complete" -> {
                addFiles("完成凭证")
                if (task.optBoolean("acceptance_required")) task.put("status", "待验收").put("completion_submission", JSONObject().put("result", reason).put("at", now()))
                else task.put("status", "已完成").put("result", reason).put("completion_notice_at", now()).put("completion_notice_read_at", JSONObject.NULL)
                notify(task.getString("owner_id"), task, "task.completed")
            }
            "review-approve", "review-return" -> {
                val approved = call.param("action") == "review-approve"
                if (approved) task.put("status", "已完成").put("result", task.optJSONObject("completion_submission")?.optString("result").orEmpty()) else task.put("status", "处理中")
                append("acceptance_history", JSONObject().put("actor_name", me.getString("name")).put("decision", if (approved) "通过" else "退回").put("at", now()).put("reason", reason))
            }
            "acknowledge-notice" -> task.put("completion_notice_read_at", now())
            "assign" -> {
                val assignee = account(body.getString("assigned_to"))
                task.put("assigned_to", assignee.getString("id")).put("assignee_name", assignee.getString("name")).put("status", "待处理").put("accepted_at", "").put("accepted_by_name", "")
                notify(assignee.getString("id"), task, "task.assigned")
            }
            "edit" -> {
                listOf("title", "due_date", "problem", "next_action", "result").filter { body.has(it) }.forEach { task.put(it, body.getString(it)) }
                addFiles("现场资料")
            }
            else -> throw Fail(404, "Not Found")
        }
        history(task, call.param("action"), me, reason)
        JSONObject().put("record", task)
    }
    // Assignable users: an account without the tasks module is listed but can't take tasks.
    route("GET", "/api/v1/users") { call ->
        JSONObject().put("items", JSONArray(accounts.map { account ->
            val assignable = account.optJSONArray("modules")?.let { modules -> (0 until modules.length()).any { modules.getString(it) == "tasks" } } ?: true
            userJson(account).put("active", 1).put("task_assignable", assignable).put("task_permission_note", if (assignable) "" else "无任务模块权限")
        }))
    }
    route("GET", "/api/v1/notifications") { call ->
        val mine = rows("notifications").filter { it.getString("user_id") == call.meId }.reversed()
        page(mine, call, 20).put("enabled", true).put("unread", mine.count { it.isNull("read_at") })
    }
    route("POST", "/api/v1/notifications/{id}/read") { call ->
        val notice = rows("notifications").firstOrNull { it.getString("id") == call.param("id") && it.getString("user_id") == call.meId } ?: throw Fail(404, "通知不存在")
        notice.put("read_at", now())
    }
}

internal fun CrmServer.overviewRoutes() {
    // Counted from the stored records; records marked synthetic count only when asked for.
    route("GET", "/api/v1/work/overview") { call ->
        val summary = JSONObject()
        val totals = JSONObject()
        for (kind in listOf("quotes", "cases", "orders", "opportunities", "inquiries", "projects")) {
            val rows = rows(kind).filter { call.counted(it) }
            summary.put(kind, JSONArray(rows.groupingBy { it.optString("status") }.eachCount().map { (status, count) -> JSONObject().put("status", status).put("count", count) }))
            totals.put(kind, rows.sumOf { it.optLong("total_cents") })
        }
        JSONObject().put("summary", summary).put("totals", totals).put("overdue_tasks", visibleTasks(call.me).count { call.counted(it) && isOverdue(it) })
    }
}
