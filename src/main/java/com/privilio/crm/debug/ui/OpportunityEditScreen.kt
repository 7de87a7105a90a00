/*
 * Compose screen for editing one opportunity's title, next action, due date and forecast fields.
 * On start it checks the server capability flag and then fetches the record on the IO dispatcher.
 * Only after that load does it attach a persistent draft, whose restore callback writes saved
 * values over the loaded ones. Each recomposition rebuilds one body that is both saved as the
 * draft and sent on save, together with the revision. A 401 response goes to onUnauthorized; any
 * other failure shows its message.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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

@Composable
fun OpportunityEditScreen(api: CrmApi, id: String, onBack:()->Unit, onUnauthorized:()->Unit) {
    val scope = rememberCoroutineScope(); val forecast = remember { OpportunityFields() }; var revision by remember { mutableStateOf<Int?>(null) }; var title by remember { mutableStateOf("") }; var next by remember { mutableStateOf("") }; var due by remember { mutableStateOf("") }; var loaded by remember { mutableStateOf(false) }
    var supported by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    // The draft is keyed by id, so each opportunity keeps its own draft. It is remembered only
    // once loaded is true, so restored values land after the server values.
    val draft = if (loaded) rememberPersistentDraft(api, "opportunity-edit-$id") { saved -> title = saved.optString("title"); next = saved.optString("next_action"); due = saved.optString("due_date"); forecast.restore(saved); revision = saved.optInt("revision") } else null
    // If the capability is false, the effect sets an error and returns before fetching. Loaded
    // stays false, so no edit fields appear.
    LaunchedEffect(id) { try { supported = withContext(Dispatchers.IO) { api.capabilities().optBoolean("opportunity_edit") }; if (!supported) { error = "当前服务器不支持商机编辑，请升级服务器后再试。"; return@LaunchedEffect }
        val detail = withContext(Dispatchers.IO) { api.getWorkDetail("opportunities", id) }; title = detail.record.title; revision = detail.record.revision; next = detail.raw.optString("next_action"); due = detail.raw.optString("due_date")
        // Forecast state is restored from the raw detail before loaded flips to true.
        forecast.restore(detail.raw, true); loaded = true } catch (e: Exception) { if (e is ApiException && e.code == 401) { onUnauthorized() } else { error = e.message } } }
    // This body is rebuilt on every recomposition. Revision may still be null here before loading
    // finishes.
    val draftBody = forecast.json().put("title", title).put("next_action", next).put("due_date", due).put("revision", revision)
    if (draft != null) SavePersistentDraft(draft, draftBody)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("修改商机", style = MaterialTheme.typography.titleLarge); OutlinedButton(onBack, enabled = !busy) { Text("返回") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }; draft?.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The fields and the save button stay hidden until the detail has loaded.
        if (loaded) {
            Text("修改保留客户和当前阶段；版本冲突时会拒绝保存，草稿保留。")
            // Title is capped at 160 characters and next action at 500. The due date is neither
            // capped nor checked on this screen.
            OutlinedTextField(title, { title = it.take(160) }, label = { Text("标题") }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
            OutlinedTextField(next, { next = it.take(500) }, label = { Text("下一步") }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
            OutlinedTextField(due, { due = it }, label = { Text("计划日期 YYYY-MM-DD") }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
            OpportunityForecastFields(forecast, !busy)
            // Storing the validate result in error also clears an earlier message when validation
            // passes. The button is enabled only while revision is non-null and the draft reports
            // ready, which the forced revision unwrap relies on. Busy is reset in finally whatever
            // the outcome.
            Button({ scope.launch { error = forecast.validate(); if (error != null) return@launch; busy = true; try { withContext(Dispatchers.IO) { api.workAction("opportunities", id, "edit", revision!!, extra = draftBody) }; draft?.clear(); onBack() } catch (e: Exception) { if (e is ApiException && e.code == 401) { onUnauthorized() } else { error = e.message } } finally { busy = false } } }, enabled = supported && !busy && revision != null && draft?.ready == true, modifier = Modifier.fillMaxWidth()) { Text("保存修改") }
        }
    }
}
