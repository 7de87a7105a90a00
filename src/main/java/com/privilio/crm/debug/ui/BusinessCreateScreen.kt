/*
 * Builds the create form for an opportunity, a case or an inquiry, and shows the fields for the
 * kind it was given. Each field lives in its own remembered state holder. rememberPersistentDraft
 * copies a saved draft back into those holders, and SavePersistentDraft is handed a freshly built
 * body on every recomposition. Three effects load data in a chain for cases: the assignable users
 * once per kind, then a page of orders for the chosen customer, then the lines of the chosen
 * order. Loading failures go through failBusinessCreate. Submitting is delegated to SubmitHandler,
 * which receives every holder.
 */
package com.privilio.crm.debug.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** The kinds created here, by the word their screen uses. */
private val CREATE_LABELS = mapOf("opportunities" to "商机", "cases" to "售后", "inquiries" to "询价")

/** 新建商机、售后或询价：客户、本类字段与附件；创建后打开新记录，草稿在此之前保留。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessCreateScreen(api: CrmApi, kind: String, onDone: (String) -> Unit, onBack: () -> Unit, onUnauthorized: () -> Unit) {
    // An unknown kind gives an empty label, so the title reads just 新建. Any kind other than cases
    // or inquiries falls into the opportunity branch of the when below.
    val label = CREATE_LABELS[kind].orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The forecast is sent only when kind is opportunities and forecastEnabled is on;
    // businessCreateBody picks between forecast.json() and an empty object.
    val forecast = remember { OpportunityFields() }
    val forecastEnabled = remember { mutableStateOf(false) }
    val title = remember { TitleState() }
    val customerQuery = remember { BusinessCreateScreenCustomerQueryState() }
    val customers = remember { mutableStateOf<List<CrmApi.Customer>>(emptyList()) }
    val customer = remember { mutableStateOf<CrmApi.Customer?>(null) }
    val orders = remember { mutableStateOf<List<CrmApi.WorkItem>>(emptyList()) }
    val orderPage = remember { BusinessCreateScreenOrderPageState() }
    val order = remember { mutableStateOf<CrmApi.WorkItem?>(null) }
    val orderExpanded = remember { mutableStateOf(false) }
    // Each pair is (line id, display text). Only the first part reaches the request, as
    // order_line_id.
    val orderLines = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val orderLine = remember { mutableStateOf<Pair<String, String>?>(null) }
    val lineExpanded = remember { mutableStateOf(false) }
    val users = remember { mutableStateOf<List<CrmApi.AssignableUser>>(emptyList()) }
    val assignee = remember { mutableStateOf<CrmApi.AssignableUser?>(null) }
    val userExpanded = remember { mutableStateOf(false) }
    val serviceTime = remember { ServiceTimeState() }
    val problem = remember { BusinessCreateScreenProblemState() }
    val evidence = remember { BusinessCreateScreenEvidenceState() }
    val handling = remember { BusinessCreateScreenHandlingState() }
    val dueDate = remember { BusinessCreateScreenDueDateState() }
    val nextAction = remember { BusinessCreateScreenNextActionState() }
    val product = remember { BusinessCreateScreenProductState() }
    val quantity = remember { BusinessCreateScreenQuantityState() }
    val unit = remember { UnitState() }
    val key = remember { BusinessCreateScreenKeyState() }
    val files = remember { mutableStateOf<List<SelectedTaskFile>>(emptyList()) }
    // An empty string means no error. The screen shows it only when it is not blank.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The draft keeps the typed fields, the customer, the files and the request key (so a retry stays one request).
    val draft = rememberPersistentDraft(api, "business-create-$kind") { saved ->
        listOf(title to "title", nextAction to "next_action", dueDate to "due_date", serviceTime to "service_time", problem to "problem", evidence to "evidence",
            handling to "handling", product to "product", quantity to "quantity", unit to "unit", key to "key").forEach { (state, name) -> if (saved.has(name)) state.value = saved.optString(name) }
        // A restored customer has only an id and a name. An empty saved id leaves the customer
        // null, so nothing shows at the top.
        saved.optString("customer_id").takeIf { it.isNotEmpty() }?.let { customer.value = CrmApi.Customer(it, saved.optString("customer_name")) }
        // optBoolean yields false when the key is absent, so a draft without "forecast" keeps the
        // forecast fields hidden.
        forecastEnabled.value = saved.optBoolean("forecast"); forecast.restore(saved); files.value = restoreDraftFiles(context, saved)
    }
    // The draft is the request body plus customer_name, forecast, key and files. These are the
    // extra keys the restore block above reads back. Forecast values are in the body only when an
    // opportunity has the box checked, so only then does forecast.restore find them.
    SavePersistentDraft(draft, businessCreateBody(kind, forecast, forecastEnabled, title, customer, order, orderLine, assignee, serviceTime, problem, evidence, dueDate, product, nextAction, quantity, unit, handling)
        .put("customer_name", customer.value?.name.orEmpty()).put("forecast", forecastEnabled.value).put("key", key.value).put("files", draftFiles(files.value)))
    LaunchedEffect(kind) {
        // Users load only for cases, once per kind. On failure the list stays empty and the
        // assignee menu has nothing to offer.
        if (kind == "cases") try { users.value = withContext(Dispatchers.IO) { api.listAssignableUsers() } } catch (e: Exception) { failBusinessCreate(onUnauthorized, error, e) }
    }
    // A case names one of its customer's orders, and a line of it.
    LaunchedEffect(customer.value, orderPage.value) {
        // The customer is copied to a local value so the null check holds inside the launched
        // request.
        val chosen = customer.value
        // This effect is keyed on both the customer and the page, so changing either refetches.
        // The new page replaces the list rather than adding to it.
        if (kind == "cases" && chosen != null) try { orders.value = withContext(Dispatchers.IO) { api.listWorkPage("orders", customerId = chosen.id, page = orderPage.value).items } } catch (e: Exception) { failBusinessCreate(onUnauthorized, error, e) }
    }
    LaunchedEffect(order.value) {
        // The line is cleared first so a line from the previous order is never sent with the new
        // one. Clearing the order to null also ends here with no line.
        orderLine.value = null
        val chosen = order.value ?: return@LaunchedEffect
        try {
            // optJSONArray gives null when "lines" is missing or is not an array. The range is
            // then 0 until 0, so the !! below never runs on null.
            val lines = withContext(Dispatchers.IO) { api.getWorkDetail("orders", chosen.id) }.raw.optJSONArray("lines")
            // For example, an order with three lines maps indices 0, 1 and 2 to (id,
            // orderLineText(line, index)). The index is passed along with each line.
            orderLines.value = (0 until (lines?.length() ?: 0)).map { lines!!.getJSONObject(it).let { line -> line.optString("id") to orderLineText(line, it) } }
        } catch (e: Exception) { failBusinessCreate(onUnauthorized, error, e) }
    }
    // Picked URIs are handled in a coroutine by pickTaskFiles, which writes into the same files
    // and error holders.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> scope.launch { pickTaskFiles(uris, files, context, error, onUnauthorized) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("新建$label", style = MaterialTheme.typography.titleLarge)
        OutlinedButton(onBack, enabled = !busy.value) { Text("返回") }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        // Draft errors are shown separately from form errors, and either can show at the same
        // time.
        draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        customer.value?.let { Row { SelectedCustomerText(it) } }
        OutlinedTextField(customerQuery.value, CustomerQueryChangeHandler(customerQuery), Modifier.fillMaxWidth(), label = { Text("客户名称") })
        OutlinedButton(CustomerSearchAction(scope, busy, error, api, customerQuery, customers, onUnauthorized), enabled = !busy.value) { Text("搜索客户") }
        // Each search result becomes a button that is passed the customer and both holders.
        customers.value.forEach { OutlinedButton(CustomerSelectedHandler(it, customer, customers), content = { CustomerNameLabel(it)(this) }) }
        when (kind) {
            "cases" -> {
                ExposedDropdownMenuBox(orderExpanded.value, OrderExpandedChangedHandler(orderExpanded)) { OrderDropdownBoxContent(order, orders, orderExpanded) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Previous is disabled on page 1, so the page never drops below 1.
                    OutlinedButton(OrderPagePrevious(orderPage), enabled = orderPage.value > 1) { Text("上一页订单") }
                    // Next stays enabled while the current page has orders. For example, if page 3
                    // comes back empty, Next turns off and Previous returns to page 2.
                    OutlinedButton(OrderPageNext(orderPage), enabled = orders.value.isNotEmpty()) { Text("下一页订单") }
                }
                ExposedDropdownMenuBox(lineExpanded.value, LineExpandedChanged(lineExpanded)) { BusinessCreateScreenLineMenu(orderLine, lineExpanded, orderLines) }
                ExposedDropdownMenuBox(userExpanded.value, { userExpanded.value = it }) { AssigneeDropdownBox(assignee, userExpanded, users)(this) }
                OutlinedTextField(serviceTime.value, ServiceTimeChangeHandler(serviceTime), Modifier.fillMaxWidth(), label = { Text("服务时间") })
                OutlinedTextField(problem.value, ProblemChangeHandler(problem), Modifier.fillMaxWidth(), label = { Text("问题描述") }, minLines = 3)
                OutlinedTextField(evidence.value, EvidenceChangeHandler(evidence), Modifier.fillMaxWidth(), label = { Text("现场凭证") })
                OutlinedTextField(handling.value, HandlingChangeHandler(handling), Modifier.fillMaxWidth(), label = { Text("处理方式") })
                OutlinedButton({ picker.launch(arrayOf("*/*")) }, enabled = !busy.value && files.value.size < 5) { Text("添加现场图片、视频或文档（${files.value.size}/5）") }
                files.value.forEach { Text(it.filename) }
            }
            "inquiries" -> {
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("标题") })
                OutlinedTextField(product.value, ProductChangeHandler(product), Modifier.fillMaxWidth(), label = { Text("产品") })
                OutlinedTextField(quantity.value, QuantityChangeHandler(quantity), Modifier.fillMaxWidth(), label = { Text("数量") })
                OutlinedTextField(unit.value, UnitChangedHandler(unit), Modifier.fillMaxWidth(), label = { Text("单位") })
                // dueDate is shared with the opportunity branch under a different label. Both send
                // it as due_date.
                OutlinedTextField(dueDate.value, DueDateChangedHandler(dueDate), Modifier.fillMaxWidth(), label = { Text("期望回复日期 YYYY-MM-DD") })
            }
            else -> {
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("标题") })
                OutlinedTextField(nextAction.value, NextActionChangedHandler(nextAction), Modifier.fillMaxWidth(), label = { Text("下一步") })
                OutlinedTextField(dueDate.value, DueDateChangedHandler(dueDate), Modifier.fillMaxWidth(), label = { Text("计划日期 YYYY-MM-DD") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(forecastEnabled.value, { forecastEnabled.value = it })
                    Text("填写销售预测")
                }
                // The forecast fields are passed !busy, so they lock during a save just as the
                // buttons do.
                if (forecastEnabled.value) OpportunityForecastFields(forecast, !busy.value)
            }
        }
        // Submit also waits for draft.ready, so it stays disabled until the draft layer reports
        // ready.
        Button(
            SubmitHandler(scope, kind, forecast, draft, onDone, forecastEnabled, title, customer, order, orderLine, assignee, serviceTime, problem, evidence, dueDate,
                product, error, busy, nextAction, quantity, unit, handling, api, key, files, onUnauthorized),
            Modifier.fillMaxWidth(), enabled = !busy.value && draft.ready, content = { CreateButtonLabel(label, busy)(this) },
        )
    }
}

/** The request body of a new record: every field the form holds, the forecast only when it is filled in. */
internal fun businessCreateBody(
    kind: String,
    forecast: OpportunityFields,
    forecastEnabled: MutableState<Boolean>,
    title: MutableState<String>,
    customer: MutableState<CrmApi.Customer?>,
    order: MutableState<CrmApi.WorkItem?>,
    orderLine: MutableState<Pair<String, String>?>,
    assignee: MutableState<CrmApi.AssignableUser?>,
    serviceTime: MutableState<String>,
    problem: MutableState<String>,
    evidence: MutableState<String>,
    dueDate: MutableState<String>,
    product: MutableState<String>,
    nextAction: MutableState<String>,
    quantity: MutableState<String>,
    unit: MutableState<String>,
    handling: MutableState<String>,
): JSONObject = (if (kind == "opportunities" && forecastEnabled.value) forecast.json() else JSONObject())
    // A case is titled by the first line of its problem, so an empty problem gives an empty title.
    .put("title", if (kind == "cases") problem.value.trim().lineSequence().first().take(60) else title.value.trim())
    .put("customer_id", customer.value?.id.orEmpty()).put("next_action", nextAction.value.trim()).put("due_date", dueDate.value.trim())
    .put("order_id", order.value?.id.orEmpty()).put("order_line_id", orderLine.value?.first.orEmpty()).put("assigned_to", assignee.value?.id.orEmpty())
    .put("service_time", serviceTime.value.trim()).put("problem", problem.value.trim()).put("evidence", evidence.value.trim()).put("handling", handling.value.trim())
    .put("product", product.value.trim()).put("quantity", quantity.value.trim()).put("unit", unit.value.trim())

/**
 * Every loading effect above writes into the one error field shown near the top. An exception
 * without a message shows 操作失败.
 */
internal fun failBusinessCreate(onUnauthorized: () -> Unit, error: MutableState<String>, cause: Exception) {
    // A 401 ends the session; any other failure shows its message.
    if (cause is ApiException && cause.code == 401) onUnauthorized() else error.value = cause.message ?: "操作失败"
}
