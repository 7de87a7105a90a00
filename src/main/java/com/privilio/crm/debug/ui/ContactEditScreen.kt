/*
 * Loads one contact record when the screen opens, copies its editable fields into Compose state,
 * and saves the user's edits back. A LaunchedEffect keyed on contactId fetches the detail on the
 * IO dispatcher and keeps the whole JSON object in raw. save() builds a payload from the edited
 * fields plus values carried over from raw, then sends it through the contacts "edit" action with
 * the loaded revision. A shared busy flag disables the save button during both loading and saving,
 * and fail turns errors into either the unauthorized callback or on-screen text.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import org.json.JSONObject

/** One contact: name, department, job title, phones, email and notes; saves via the contacts "edit" action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactEditScreen(
    api: CrmApi,
    contactId: String,
    onDone: () -> Unit,
    onBack: () -> Unit,
    onUnauthorized: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // The full loaded record; save() needs it for the fields this form does not edit and for the
    // revision, so saving is impossible until a load has succeeded.
    var raw by remember { mutableStateOf<JSONObject?>(null) }
    var name by remember { mutableStateOf("") }
    var department by remember { mutableStateOf("") }
    var jobTitle by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Starts true so the button stays disabled until the first load finishes.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // A 401 ApiException calls onUnauthorized and leaves error as it was; any other exception
    // shows its message, or fixed fallback text when the message is null.
    fun fail(e: Exception) {
        if (e is ApiException && e.code == 401) onUnauthorized() else error = e.message ?: "操作失败"
    }

    // Keyed on contactId, so a different id cancels this load and fetches again.
    LaunchedEffect(contactId) {
        try {
            raw = withContext(Dispatchers.IO) { api.getWorkDetail("contacts", contactId).raw }
            // optString returns "" for a missing key, so absent fields show as empty text.
            raw?.let { d ->
                name = d.optString("title")
                department = d.optString("department")
                jobTitle = d.optString("job_title")
                phone = d.optString("phone")
                mobile = d.optString("mobile")
                email = d.optString("email")
                notes = d.optString("notes")
            }
        } catch (e: Exception) {
            fail(e)
        } finally {
            // Runs on success and failure alike; after a failed load raw stays null, so the
            // enabled button does nothing.
            busy = false
        }
    }

    fun save() {
        // Returns silently when nothing was loaded.
        val r = raw ?: return
        // isBlank also rejects whitespace-only input such as "  ", which would otherwise trim to
        // an empty title.
        if (name.isBlank()) { error = "请填写联系人姓名"; return }
        busy = true
        scope.launch {
            try {
                // Edited fields are sent trimmed; the others are copied from raw, and a missing
                // key falls back to the given default (for example no "language" key sends the
                // literal default). A missing primary_contact becomes false.
                val extra = JSONObject()
                    .put("title", name.trim())
                    .put("department", department.trim())
                    .put("job_title", jobTitle.trim())
                    .put("business_role", r.optString("business_role", "日常联系人"))
                    .put("decision_role", r.optString("decision_role", "待核实"))
                    .put("influence_level", r.optString("influence_level", "待核实"))
                    .put("primary_contact", r.optBoolean("primary_contact"))
                    .put("phone", phone.trim())
                    .put("mobile", mobile.trim())
                    .put("wechat", r.optString("wechat"))
                    .put("email", email.trim())
                    .put("preferred_contact_method", r.optString("preferred_contact_method", "待核实"))
                    .put("preferred_contact_time", r.optString("preferred_contact_time"))
                    .put("language", r.optString("language", "中文"))
                    .put("contact_source", r.optString("contact_source", "人工登记"))
                    .put("source_reference", r.optString("source_reference", "安卓端客户档案"))
                    .put("notes", notes.trim())
                    .put("valid_until", r.optString("valid_until"))
                withContext(Dispatchers.IO) {
                    // The revision is the one read at load time; optInt gives 0 if the record
                    // lacked it.
                    api.workAction(
                        "contacts", contactId, "edit", r.optInt("revision"),
                        extra = extra,
                    )
                }
                // Reached only when workAction returned without throwing.
                onDone()
            } catch (e: Exception) {
                fail(e)
            } finally {
                // Clears busy after either outcome so the user can retry.
                busy = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("编辑联系人") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(name, { name = it }, label = { Text("联系人姓名*") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(department, { department = it }, label = { Text("部门") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(jobTitle, { jobTitle = it }, label = { Text("职位") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(phone, { phone = it }, label = { Text("座机") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(mobile, { mobile = it }, label = { Text("手机") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email, { email = it }, label = { Text("邮箱") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                notes, { notes = it.take(2000) }, label = { Text("备注") },
                modifier = Modifier.fillMaxWidth(), minLines = 3,
            )
            // The message is never cleared, so it stays visible after a later successful load or
            // edit.
            error?.let { Text("错误：$it", color = MaterialTheme.colorScheme.error) }
            // Disabling while busy keeps a second save from starting while one is in flight.
            Button(onClick = { save() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "保存中…" else "保存联系人")
            }
        }
    }
}
