/*
 * Keeps plans as in-memory JSON rows that move through a status workflow. newPlan stores a draft
 * at version 1. The save route replaces the summary, next focus and items. The {action} route
 * checks the caller's role, the current status (per PLAN_ACTIONS) and the version through revise
 * before setting the new status. Managers see every plan and others only their own. Saving and
 * owner actions need the owner, while review and return need a manager who is not the owner.
 * import-tasks keeps the status and appends the owner's unfinished tasks as "task-<id>" items,
 * skipping ids already present. The signals route derives alerts from stored tasks, quotes, cases
 * and opportunities.
 */
package stubs.crmserver

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Plan statuses each action moves from, and the status it leaves. */
private val PLAN_ACTIONS = mapOf(
    "submit" to (setOf("草稿", "已退回") to "待审核"),
    "review" to (setOf("待审核") to "已审核"),
    "return" to (setOf("待审核") to "已退回"),
    "import-tasks" to (setOf("草稿", "已退回") to null),
)

/** A manager sees every plan; anyone else their own. */
private fun CrmServer.visiblePlan(call: Call): JSONObject =
    find("plans", call.param("id")).takeIf { isManager(call.me) || it.getString("owner_id") == call.meId } ?: throw Fail(404, "记录不存在")

/** Stores a new draft plan of this owner, version 1, and answers it. */
fun CrmServer.newPlan(owner: JSONObject, periodType: String, start: String, end: String, title: String = "", items: JSONArray = JSONArray()): JSONObject {
    val plan = JSONObject().put("id", nextId("p")).put("owner_id", owner.getString("id")).put("owner_name", owner.getString("name"))
        .put("customer_name", "").put("period_type", periodType).put("period_start", start).put("period_end", end)
        .put("status", "草稿").put("version", 1).put("note", "")
        .put("data", JSONObject().put("title", title).put("summary", "").put("next_focus", "").put("items", items))
    history(plan, "create", owner)
    rows("plans").add(plan)
    return plan
}

internal fun CrmServer.planRoutes() {
    route("GET", "/api/v1/plans") { call ->
        page(rows("plans").filter { isManager(call.me) || it.getString("owner_id") == call.meId }.reversed(), call)
    }
    route("GET", "/api/v1/plans/{id}") { call -> visiblePlan(call) }
    // A plan carried over from another starts with that plan's open items.
    route("POST", "/api/v1/plans") { call ->
        val body = call.body
        if (body.optString("period_type") !in setOf("weekly", "monthly")) throw Fail(400, "计划类型无效")
        val start = runCatching { LocalDate.parse(body.getString("period_start")) }.getOrNull()
        val end = runCatching { LocalDate.parse(body.getString("period_end")) }.getOrNull()
        if (start == null || end == null || end < start) throw Fail(400, "计划周期无效")
        val items = JSONArray()
        if (body.has("from_plan")) {
            val from = find("plans", body.getString("from_plan")).getJSONObject("data").getJSONArray("items")
            for (i in 0 until from.length()) from.getJSONObject(i).takeIf { it.optString("status") != "done" }?.let { items.put(JSONObject(it.toString())) }
        }
        JSONObject().put("id", newPlan(call.me, body.getString("period_type"), start.toString(), end.toString(), body.optString("title"), items).getString("id"))
    }
    route("POST", "/api/v1/plans/{id}/save") { call ->
        val plan = visiblePlan(call)
        if (plan.getString("owner_id") != call.meId) throw Fail(403, "只能修改自己的计划")
        revise(plan, call.body.optInt("version"), "version")
        plan.getJSONObject("data").put("summary", call.body.optString("summary")).put("next_focus", call.body.optString("next_focus"))
            .put("items", call.body.optJSONArray("items") ?: JSONArray())
        history(plan, "save", call.me)
        plan
    }
    route("POST", "/api/v1/plans/{id}/{action}") { call ->
        val (from, to) = PLAN_ACTIONS[call.param("action")] ?: throw Fail(404, "Not Found")
        val plan = visiblePlan(call)
        val reviewing = call.param("action") in setOf("review", "return")
        // A manager reviews others' plans; the owner does the rest.
        val owner = plan.getString("owner_id") == call.meId
        if (if (reviewing) !isManager(call.me) || owner else !owner) throw Fail(403, "无权执行此操作")
        if (plan.getString("status") !in from) throw Fail(409, "计划当前状态为${plan.getString("status")}，不能执行此操作")
        revise(plan, call.body.optInt("version"), "version")
        if (reviewing) plan.put("note", call.body.optString("note"))
        if (to != null) plan.put("status", to)
        else {
            // The owner's open tasks not yet in the plan become its items.
            val items = plan.getJSONObject("data").getJSONArray("items")
            val present = (0 until items.length()).map { items.getJSONObject(it).optString("id") }.toSet()
            rows("tasks").filter { it.optString("assigned_to") == plan.getString("owner_id") && it.optString("status") !in FINISHED_TASK_STATUSES }
                .filter { "task-${it.getString("id")}" !in present }.forEach {
                    items.put(JSONObject().put("id", "task-${it.getString("id")}").put("title", it.optString("title")).put("status", "todo")
                        .put("due_date", it.optString("due_date")).put("result", ""))
                }
        }
        history(plan, call.param("action"), call.me)
        plan
    }
    // Operating signals derived from the stored records: overdue tasks, records waiting long and open opportunities with no
    // next action.
    route("GET", "/api/v1/signals") { call ->
        fun signal(row: JSONObject, priority: String, title: String, reason: String, source: String, at: String) = JSONObject()
            .put("id", "$source-${row.getString("id")}").put("priority", priority).put("title", title)
            .put("customer_name", row.optString("customer_name")).put("reason", reason).put("source", source).put("occurred_at", at)
        val waitingSince = today().minusDays(3).toString()
        val signals = visibleTasks(call.me).filter { call.counted(it) && isOverdue(it) }
            .map { signal(it, "高", it.optString("title"), "任务已逾期（截止 ${it.optString("due_date")}）", "tasks", it.optString("due_date")) } +
            listOf("quotes" to "待审批", "cases" to "待处理").flatMap { (kind, status) ->
                rows(kind).filter { call.counted(it) && it.optString("status") == status && it.optString("created_at").take(10).let { d -> d.isNotEmpty() && d <= waitingSince } }
                    .map { signal(it, "中", it.optString("title"), "${status}超过 3 天", kind, it.optString("created_at")) }
            } +
            rows("opportunities").filter { call.counted(it) && it.optString("next_action").isBlank() && it.optString("status") !in setOf("已完成", "已关闭", "已核对", "已删除", "关闭") }
                .map { signal(it, "中", it.optString("title"), "商机没有下一步行动", "opportunities", it.optString("created_at")) }
        page(signals, call)
    }
}
