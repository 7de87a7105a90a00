// The stand-in CRM server's customers: list and search, create, edit, follow-ups, attachments, the pool and contacts.
package stubs.crmserver

import org.json.JSONArray
import org.json.JSONObject

/** The fields of a customer's profile, which only its owner or a manager may change. */
private val PROFILE_FIELDS = listOf("name", "short_name", "contact", "phone", "mobile", "email", "region", "address", "industry")

/** Contact fields the stand-in keeps to itself on an edit. */
private val CONTACT_KEPT = setOf("id", "customer_id", "revision", "history", "created_at")

/** Stores a new customer owned by its creator (fields may say otherwise, e.g. pool_state "pool") and answers it. */
fun CrmServer.newCustomer(name: String, creator: JSONObject, fields: JSONObject = JSONObject()): JSONObject {
    val customer = JSONObject().put("id", nextId("c")).put("name", name).put("code", "KH%04d".format(rows("customers").size + 1))
        .put("customer_type", "普通客户").put("level", "普通").put("status", "意向客户").put("source", "")
        .put("owner_id", creator.getString("id")).put("owner_name", creator.getString("name")).put("pool_state", "owned")
        .put("crm_notes", "").put("crm_notes_rich", "").put("version", 1).put("created_at", now())
    fields.keys().forEach { customer.put(it, fields.get(it)) }
    history(customer, "create", creator)
    rows("customers").add(customer)
    return customer
}

private fun CrmServer.ofCustomer(kind: String, customerId: String) = rows(kind).filter { it.optString("customer_id") == customerId }

private fun Call.matches(row: JSONObject, vararg fields: String): Boolean {
    val q = query["q"].orEmpty().trim()
    return q.isEmpty() || fields.any { row.optString(it).contains(q, ignoreCase = true) }
}

internal fun CrmServer.customerRoutes() {
    route("GET", "/api/v1/customers") { call ->
        val rows = rows("customers").filter {
            (call.query["include_pool"] != "0" || it.optString("pool_state") != "pool") && call.matches(it, "name", "short_name", "code", "contact", "phone")
        }
        page(rows.reversed(), call, 25)
    }
    route("POST", "/api/v1/customers") { call ->
        val body = call.body
        if (body.optString("name").isBlank()) throw Fail(400, "请填写客户名称")
        val fields = JSONObject()
        listOf("short_name", "contact", "phone", "region", "level", "customer_type", "status", "source", "crm_notes").filter { body.has(it) }.forEach { fields.put(it, body.getString(it)) }
        JSONObject().put("customer", newCustomer(body.getString("name").trim(), call.me, fields))
    }
    route("GET", "/api/v1/customers/{id}") { call -> JSONObject().put("customer", find("customers", call.param("id"))) }
    route("PATCH", "/api/v1/customers/{id}") { call ->
        val customer = find("customers", call.param("id"))
        val body = call.body
        val profile = PROFILE_FIELDS.filter { body.has(it) }
        if (profile.isNotEmpty() && !isManager(call.me) && customer.optString("owner_id") != call.meId) throw Fail(403, "仅负责人或经理可修改客户资料")
        if (body.has("name") && body.optString("name").isBlank()) throw Fail(400, "请填写客户名称")
        revise(customer, body.optInt("version"), "version")
        (profile + listOf("crm_notes", "crm_notes_rich").filter { body.has(it) }).forEach { customer.put(it, body.getString(it)) }
        history(customer, "edit", call.me)
        JSONObject().put("customer", customer)
    }

    route("GET", "/api/v1/customers/{id}/followups") { call ->
        val customer = find("customers", call.param("id"))
        JSONObject().put("items", JSONArray(ofCustomer("followups", customer.getString("id")).reversed()))
            .put("communication_supported", true).put("features", JSONObject().put("opportunity_followups", true))
    }
    route("POST", "/api/v1/customers/{id}/followups") { call ->
        val customer = find("customers", call.param("id"))
        if (call.body.optString("content").isBlank()) throw Fail(400, "请填写跟进内容")
        // Kept as sent (a communication block included), with who wrote it and when.
        val followUp = JSONObject(call.body.toString()).put("id", nextId("fu")).put("customer_id", customer.getString("id"))
            .put("created_at", now()).put("author_name", call.me.getString("name"))
        rows("followups").add(followUp)
        history(customer, "followup", call.me)
        followUp
    }

    route("GET", "/api/v1/customers/{id}/attachments") { call ->
        JSONObject().put("items", JSONArray(ofCustomer("customer_attachments", find("customers", call.param("id")).getString("id"))))
    }
    route("POST", "/api/v1/customers/{id}/attachments") { call ->
        val customer = find("customers", call.param("id"))
        // The body itself is the file entry: {upload_id} of a staged upload or inline {filename, content}.
        val attachment = takeFile(call.body, call.body.optString("category", "其他"), call.me).put("customer_id", customer.getString("id"))
        rows("customer_attachments").add(attachment)
        JSONObject().put("attachment", attachment)
    }
    for (way in listOf("download", "view")) route("GET", "/api/v1/customers/{id}/attachments/{aid}/$way") { call ->
        val attachment = ofCustomer("customer_attachments", call.param("id")).firstOrNull { it.getString("id") == call.param("aid") } ?: throw Fail(404, "附件不存在")
        Reply(200, download(attachment.getString("id")).body, attachment.getString("mime"))
    }

    route("GET", "/api/v1/customer-pool") { call ->
        val rows = rows("customers").filter {
            (if (call.query["mode"] == "mine") it.optString("owner_id") == call.meId else it.optString("pool_state") == "pool") && call.matches(it, "name", "short_name")
        }.map {
            JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("company", it.optString("short_name"))
                .put("renew_risk_label", it.optString("renew_risk_label")).put("version", it.optInt("version"))
        }
        page(rows, call, 25)
    }
    route("POST", "/api/v1/customer-pool/bulk-assign") { call ->
        if (!isManager(call.me)) throw Fail(403, "仅经理可分配客户")
        val body = call.body
        val owner = account(body.optString("owner_id"))
        if (body.optString("reason").isBlank()) throw Fail(400, "请填写分配原因")
        val targets = body.optJSONArray("customers") ?: JSONArray()
        // Checked whole before anything changes: one customer that changed or left the pool cancels the batch.
        val customers = (0 until targets.length()).map { targets.getJSONObject(it) }.map { target ->
            find("customers", target.getString("id")).also {
                if (it.optString("pool_state") != "pool" || it.optInt("version") != target.optInt("version")) throw Fail(409, "客户状态已变化，整批已取消")
            }
        }.distinct()
        customers.forEach {
            it.put("owner_id", owner.getString("id")).put("owner_name", owner.getString("name")).put("pool_state", "owned")
                .put("version", it.optInt("version") + 1).put("assign_reason", body.getString("reason").trim())
            history(it, "assign", call.me)
        }
        JSONObject().put("assigned", customers.size).put("total", targets.length())
    }
    route("GET", "/api/v1/work/contacts") { call ->
        val customer = call.query["customer"].orEmpty()
        page(rows("contacts").filter { customer.isEmpty() || it.optString("customer_id") == customer }, call)
    }
    route("POST", "/api/v1/work/contacts") { call ->
        val body = call.body
        if (body.optString("title").isBlank()) throw Fail(400, "请填写联系人姓名")
        val customer = find("customers", body.optString("customer_id"))
        val contact = JSONObject(body.toString()).put("id", nextId("ct")).put("customer_name", customer.optString("name"))
            .put("revision", 1).put("created_at", now())
        history(contact, "create", call.me)
        rows("contacts").add(contact)
        JSONObject().put("record", contact)
    }
    route("GET", "/api/v1/work/contacts/{id}") { call -> JSONObject().put("record", find("contacts", call.param("id"))) }
    route("POST", "/api/v1/work/contacts/{id}/edit") { call ->
        val contact = find("contacts", call.param("id"))
        val body = call.body
        if (body.has("title") && body.optString("title").isBlank()) throw Fail(400, "请填写联系人姓名")
        revise(contact, body.optInt("revision"))
        body.keys().asSequence().filter { it !in CONTACT_KEPT }.toList().forEach { contact.put(it, body.get(it)) }
        history(contact, "edit", call.me)
        JSONObject().put("record", contact)
    }
}
