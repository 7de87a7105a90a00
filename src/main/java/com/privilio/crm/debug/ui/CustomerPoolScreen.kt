/*
 * Shows a paged customer list in either pool or own mode, with search, and lets managers
 * batch-assign selected pool customers to another owner with a required reason. All screen state
 * lives in remembered Compose state. A keyed effect reloads the page on IO whenever mode, page,
 * applied query or the reload counter changes. The manager check runs once at start and gates
 * every selection control. Every failure goes through one handler, which also reports 401
 * responses to the caller.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CustomerPoolScreen(api: CrmApi, onBack: () -> Unit, onUnauthorized: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Either "pool" or "mine"; this is sent to the server and also decides whether selection
    // checkboxes appear.
    var mode by remember { mutableStateOf("pool") }
    var query by remember { mutableStateOf("") }
    // The query actually sent. Typing into the field changes only query, so nothing reloads until
    // search copies it here.
    var applied by remember { mutableStateOf("") }
    var page by remember { mutableStateOf(1) }
    var total by remember { mutableStateOf(0) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Holds customer ids from the current rows only, because each reload empties it first.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var owners by remember { mutableStateOf<List<CrmApi.AssignableUser>>(emptyList()) }
    var manager by remember { mutableStateOf(false) }
    var targetOwner by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped to force a refetch even when mode, page and applied are unchanged, such as repeating
    // the same search or refreshing after an assignment.
    var reload by remember { mutableStateOf(0) }
    var confirm by remember { mutableStateOf(false) }
    // Runs once. Owners are fetched only after the user is known to be a manager. If either call
    // fails, manager keeps its last value.
    LaunchedEffect(Unit) { try { manager=withContext(Dispatchers.IO){fetchManager(api)}; if(manager) owners=withContext(Dispatchers.IO){fetchOwners(api)} } catch (e:Exception){ fail(onUnauthorized,{error=it},e) } }
    // Clears the selection and rows before fetching, so stale ids can never be assigned against a
    // new page. On failure total becomes 0, which disables the next-page button.
    LaunchedEffect(mode,page,applied,reload) { loading=true; selected=emptySet(); rows.value=emptyList(); try { val j=withContext(Dispatchers.IO){fetchPage(api,mode,applied,page)}; val a=j.optJSONArray("items")?:JSONArray(); rows.value=(0 until a.length()).map{a.getJSONObject(it)}; total=j.optInt("total") } catch(e:Exception){ fail(onUnauthorized,{error=it},e); total=0 } finally { loading=false } }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) {
        Row { TextButton(onBack, enabled = !loading) { Text("返回") }; Text("客户公海与分配", style = MaterialTheme.typography.titleLarge) }
        // Switching mode resets to page 1. The button for the current mode is disabled.
        Row { listOf("pool" to "公海客户","mine" to "我的客户").forEach { (v,l)-> OutlinedButton(onClick={mode=v;page=1;message=null}, enabled = !loading && mode!=v){Text(l)} } }
        OutlinedTextField(query,{query=it},label={Text("客户名或公司")},modifier=Modifier.fillMaxWidth(),enabled=!loading)
        // Opening the dialog resets target and reason, so a prior choice never carries over.
        Row { Button(onClick={error=null;applied=query.trim();page=1;reload++}, enabled = !loading){Text("搜索")}; if(manager && mode=="pool") OutlinedButton(onClick={targetOwner="";reason="";confirm=true}, enabled=!loading && selected.isNotEmpty() && owners.isNotEmpty()){Text("批量分配 (${selected.size})")} }
        error?.let{Text(it, color=MaterialTheme.colorScheme.error)}; message?.let{Text(it, color=MaterialTheme.colorScheme.primary)}; if(loading)LinearProgressIndicator(Modifier.fillMaxWidth())
        // The page is checked as fully selected by comparing sizes, which works because selection
        // only holds ids from these rows.
        if(manager&&mode=="pool"&&rows.value.isNotEmpty()) Row{ Checkbox(checked=selected.size==rows.value.size, onCheckedChange={selected=if(it)rows.value.map{r->r.getString("id")}.toSet() else emptySet()}, enabled=!loading); Text("全选本页（最多25个）")}
        // Rows are keyed by "id". Checkboxes are shown only to managers in pool mode.
        LazyColumn(Modifier.weight(1f), verticalArrangement=Arrangement.spacedBy(8.dp)) { items(rows.value,key={it.getString("id")}){ c-> ListItem(leadingContent={if(manager&&mode=="pool") Checkbox(selected.contains(c.getString("id")),{checked->selected=if(checked)selected+c.getString("id") else selected-c.getString("id")},enabled=!loading)}, headlineContent={Text(c.optString("name"))}, supportingContent={Text(c.optString("company"))}, trailingContent={Text(c.optString("renew_risk_label"))}) } }
        // Pages are assumed to hold 25 rows. For example, with total 60, page 2 enables next (50 <
        // 60) but page 3 does not (75 < 60 is false).
        Text("共 $total 条 · 第 $page 页"); Row { OutlinedButton({page--}, enabled = !loading && page>1){Text("上一页")}; OutlinedButton({page++}, enabled = !loading && page*25<total){Text("下一页")} }
    }
    // The dialog cannot be dismissed while a request is running.
    if(confirm) AlertDialog(onDismissRequest={if(!loading)confirm=false}, title={Text("分配 ${selected.size} 个公海客户")}, text={Column(Modifier.heightIn(max=420.dp).verticalScroll(rememberScrollState())){ owners.forEach{u-> Row{RadioButton(targetOwner==u.id,{targetOwner=u.id},enabled=!loading);Text(u.name)} }; OutlinedTextField(reason,{reason=it},label={Text("原因（必填）")},enabled=!loading); Text("仅分配本页已选客户；客户状态变化时整批取消。") } }, confirmButton={TextButton({
        // On success the dialog shows assigned/total, clears the selection, closes and triggers a
        // reload. On failure the dialog stays open with the error shown.
        scope.launch{loading=true; error=null; try{val r=withContext(Dispatchers.IO){assign(api,rows.value,selected,targetOwner,reason)}; message="已完成 ${r.first}/${r.second} 个";selected=emptySet();confirm=false;reload++}catch(e:Exception){fail(onUnauthorized,{error=it},e)}finally{loading=false}}},enabled=!loading&&targetOwner.isNotBlank()&&reason.isNotBlank()){Text("确认分配")}},dismissButton={TextButton({confirm=false},enabled=!loading){Text("取消")}})
}
/**
 * A 401 calls unauth and still sets the error text. A missing exception message falls back to a
 * generic load-failure text.
 */
private fun fail(unauth: () -> Unit, error: (String) -> Unit, e: Exception) { if(e is ApiException && e.code==401) unauth(); error(e.message ?: "加载失败") }

private fun fetchManager(api: CrmApi): Boolean = api.currentUser().isManager()

private fun fetchOwners(api: CrmApi): List<CrmApi.AssignableUser> = api.listAssignableUsers()

private fun fetchPage(api: CrmApi, mode: String, query: String, page: Int): JSONObject = api.customerPool(mode, query, page)

/**
 * Sends the selected rows with the versions they were listed at, so a changed customer cancels the batch on the
 * server. Answers (assigned, total) as the server counts them.
 */
private fun assign(api: CrmApi, rows: List<JSONObject>, selected: Set<String>, owner: String, reason: String): Pair<Int, Int> {
    val targets = JSONArray()
    // Keeps the page's row order, and passes each "version" through untouched with get, so its
    // JSON type is preserved.
    rows.filter { selected.contains(it.getString("id")) }.forEach { targets.put(JSONObject().put("id", it.getString("id")).put("version", it.get("version"))) }
    val r = api.assignPoolCustomers(targets, owner, reason.trim())
    // If the server omits total, the count sent is used instead; a missing assigned becomes 0. For
    // example, sending 4 targets with a reply of {"assigned":4} gives (4, 4).
    return r.optInt("assigned") to r.optInt("total", targets.length())
}
