/*
 * Serves list, detail, create and action routes for six kinds of business records, each record
 * held as a JSONObject in rows(kind). A create fills in the id, kind, starting status, revision 1,
 * owner and creation time, and then copies in the body's fields. An action is looked up in ACTIONS
 * under its "kind/action" key. The action is refused with 409 when the body's revision differs
 * from the record's. Otherwise the handler edits the record, and then revise and history run. Bad
 * input raises Fail with an HTTP status and a Chinese message.
 */
package stubs.crmserver

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/** The business record kinds served by the generic /work/{kind} routes; tasks and contacts have their own. */
val WORK_KINDS = listOf("quotes", "cases", "orders", "opportunities", "inquiries", "projects")

/** The status a record of each kind starts in. */
private val FIRST_STATUS = mapOf("quotes" to "待审批", "cases" to "待处理", "orders" to "待交付", "opportunities" to "跟进中", "inquiries" to "待报价", "projects" to "进行中")

private fun CrmServer.work(call: Call): JSONObject {
    if (call.param("kind") !in WORK_KINDS) throw Fail(404, "Not Found")
    return find(call.param("kind"), call.param("id"))
}

private fun JSONObject.list(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }

private fun JSONObject.required(key: String, message: String): String = optString(key).trim().ifEmpty { throw Fail(400, message) }

/** Yuan or percent as entered ("123.45") in hundredths (12345); blank stays unknown. */
private fun hundredths(value: String): Any = value.trim().takeIf { it.isNotEmpty() }?.let {
    it.toBigDecimalOrNull()?.movePointRight(2)?.toLong() ?: throw Fail(400, "数值格式不正确：$it")
} ?: JSONObject.NULL

/** The opportunity fields a create or an edit carries, with amount and probability kept in cents and basis points. */
private fun forecast(row: JSONObject, body: JSONObject) {
    for (key in listOf("title", "next_action", "due_date", "currency", "expected_close_date", "requirements", "competition")) if (body.has(key)) row.put(key, body.get(key))
    if (body.has("expected_amount")) row.put("expected_amount_cents", hundredths(body.optString("expected_amount")))
    if (body.has("probability")) row.put("probability_bps", hundredths(body.optString("probability")))
}

/** What each action does to the record; its name says it. */
private val ACTIONS: Map<String, CrmServer.(JSONObject, Call) -> Unit> = mapOf(
    "quotes/approve" to { row, _ -> row.put("status", "已批准") },
    "quotes/reject" to { row, _ -> row.put("status", "已退回") },
    "inquiries/close" to { row, _ -> row.put("status", "已关闭") },
    "cases/resolve" to { row, call ->
        row.put("resolution", call.body.required("reason", "请填写处理结果")).put("evidence", call.body.optString("evidence")).put("status", "已完成")
        takeFiles(call.body, "处理凭证", call.me).let { files -> for (i in 0 until files.length()) row.list("attachments").put(files.get(i)) }
    },
    "orders/deliver" to { row, call ->
        val lineId = call.body.required("line_id", "请选择订单行")
        val line = (0 until row.list("lines").length()).map { row.getJSONArray("lines").getJSONObject(it) }.firstOrNull { it.optString("id") == lineId } ?: throw Fail(400, "订单行不存在")
        val quantity = call.body.optString("quantity").toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: throw Fail(400, "请填写交付数量")
        val left = BigDecimal(line.optString("quantity", "0")) - BigDecimal(line.optString("delivered", "0"))
        if (quantity > left) throw Fail(400, "交付数量超过未交付数量 $left")
        line.put("delivered", (BigDecimal(line.optString("delivered", "0")) + quantity).toPlainString())
        row.list("deliveries").put(JSONObject().put("line_id", lineId).put("quantity", quantity.toPlainString()).put("delivery_date", call.body.required("delivery_date", "请填写交付日期")))
        val lines = row.getJSONArray("lines")
        val done = (0 until lines.length()).all { lines.getJSONObject(it).let { l -> BigDecimal(l.optString("delivered", "0")) >= BigDecimal(l.optString("quantity", "0")) } }
        row.put("status", if (done) "已完成" else "部分交付")
    },
    "opportunities/edit" to { row, call -> forecast(row, call.body) },
    "projects/report" to { row, call ->
        val progress = call.body.optInt("progress_percent", -1).takeIf { it in 0..100 } ?: throw Fail(400, "进度应在 0-100 之间")
        val report = JSONObject().put("summary", call.body.required("summary", "请填写阶段概括")).put("report_date", call.body.optString("report_date"))
            .put("risks", call.body.optString("risks")).put("next_steps", call.body.optString("next_steps"))
        row.put("project_stage", call.body.optString("project_stage")).put("progress_percent", progress)
        row.list("reports").put(report)
    },
)

internal fun CrmServer.workRoutes() {
    route("GET", "/api/v1/capabilities") { JSONObject().put("opportunity_edit", true) }
    // A project's tasks are the stored tasks that name it.
    route("GET", "/api/v1/work/projects/{id}/tasks") { call ->
        find("projects", call.param("id"))
        page(rows("tasks").filter { it.optString("project_id") == call.param("id") }.reversed(), call)
    }
    route("GET", "/api/v1/work/documents/{id}/download") { call -> download(call.param("id")) }
    route("GET", "/api/v1/work/{kind}") { call ->
        if (call.param("kind") !in WORK_KINDS) throw Fail(404, "Not Found")
        val status = call.query["status"].orEmpty()
        val customer = call.query["customer"].orEmpty()
        page(rows(call.param("kind")).filter { (status.isEmpty() || it.optString("status") == status) && (customer.isEmpty() || it.optString("customer_id") == customer) }.reversed(), call, call.int("page_size", 10))
    }
    route("GET", "/api/v1/work/{kind}/{id}") { call ->
        val row = work(call)
        // A project's related rows are its documents; any other record's are the other records of its customer.
        val related = if (call.param("kind") == "projects") row.list("documents").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }
        else WORK_KINDS.flatMap { kind -> rows(kind).map { JSONObject(it.toString()).put("kind", kind) } }
            .filter { it.optString("customer_id").let { c -> c.isNotEmpty() && c == row.optString("customer_id") } && it.optString("id") != row.optString("id") }
        JSONObject().put("record", row).put("attachments", row.list("attachments")).put("history", row.list("history")).put("related", JSONArray(related))
            .apply { if (call.param("kind") == "projects") put("members", row.list("members")) }
    }
    route("GET", "/api/v1/work/{kind}/{id}/attachment") { call -> attachment(work(call).list("attachments"), call) }
    route("POST", "/api/v1/work/{kind}") { call ->
        val kind = call.param("kind")
        if (kind !in WORK_KINDS) throw Fail(404, "Not Found")
        val body = call.body
        val row = JSONObject().put("id", nextId("w")).put("kind", kind).put("status", FIRST_STATUS.getValue(kind)).put("revision", 1)
            .put("owner_id", call.meId).put("owner_name", call.me.getString("name")).put("created_at", now())
        for (key in body.keys()) if (key != "attachments") row.put(key, body.get(key))
        row.required("title", "请填写标题")
        if (kind == "opportunities") forecast(row, body)
        body.optString("customer_id").takeIf { it.isNotEmpty() }?.let { id -> row.put("customer_name", find("customers", id).optString("name")) }
        body.optString("assigned_to").takeIf { it.isNotEmpty() }?.let { row.put("assignee_name", account(it).getString("name")) }
        row.put("attachments", takeFiles(body, "附件", call.me))
        history(row, "create", call.me)
        rows(kind).add(row)
        JSONObject().put("record", row)
    }
    // Any action is refused on a stale revision; a known one changes the record, bumps the revision and is recorded.
    route("POST", "/api/v1/work/{kind}/{id}/{action}") { call ->
        val row = work(call)
        val action = ACTIONS["${call.param("kind")}/${call.param("action")}"] ?: throw Fail(404, "不支持的操作")
        if (call.body.optInt("revision") != row.optInt("revision")) throw Fail(409, "记录已被他人修改，请刷新后重试")
        action(this, row, call)
        revise(row, call.body.optInt("revision"))
        history(row, call.param("action"), call.me, call.body.optString("reason"))
        JSONObject().put("record", row)
    }
}
