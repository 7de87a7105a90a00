/*
 * Compose form that collects a new contact's details for one customer and submits them through
 * CrmApi. The text fields live in saveable state, while the saving flag and error message are only
 * remembered. Pressing the button checks the name, then launches a coroutine that runs
 * createContact on the IO dispatcher. On success it calls onDone; on failure it shows the message,
 * and it calls onUnauthorized first when the code is 401. The saving flag disables every field and
 * the button while a request is running.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onUnauthorized defaults to a no-op, so a caller that omits it only sees the error text after a
 * 401.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactCreateScreen(
    api: CrmApi,
    customerId: String,
    onDone: () -> Unit,
    onBack: () -> Unit,
    onUnauthorized: () -> Unit = {},
) {
    // This scope is tied to the composition, so leaving the screen cancels a save that is still
    // running.
    val scope = rememberCoroutineScope()
    // Kept across recompositions so a retried save is not created twice
    val idempotencyKey = rememberSaveable { UUID.randomUUID().toString() }
    // Field values are saveable Strings, so typed input survives a configuration change.
    var name by rememberSaveable { mutableStateOf("") }
    var dept by rememberSaveable { mutableStateOf("") }
    var title by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var mobile by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    // saving and err use plain remember, so a recreated screen starts idle with no error shown.
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("新增联系人") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // err is a delegated property, so the null check cannot smart-cast it, and it is read
            // again with !!.
            if (err != null) Text(err!!, color = MaterialTheme.colorScheme.error)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("姓名") },
            )
            OutlinedTextField(
                value = dept,
                onValueChange = { dept = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("部门") },
            )
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("职位") },
            )
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("电话") },
            )
            OutlinedTextField(
                value = mobile,
                onValueChange = { mobile = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("手机") },
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("邮箱") },
            )
            // take(2000) cuts pasted text, so 2500 characters keep only the first 2000. Trimming
            // happens later, so trailing spaces still count toward the cap.
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                label = { Text("备注") },
                minLines = 4,
            )
            Button(
                onClick = {
                    if (name.isBlank()) {
                        // A name of only spaces, such as "   ", counts as blank: the error is
                        // shown and no request is made.
                        err = "请填写联系人姓名"
                        return@Button
                    }
                    saving = true
                    err = null
                    scope.launch {
                        try {
                            // The network call runs off the main thread, and this coroutine waits
                            // for it before touching state again.
                            withContext(Dispatchers.IO) {
                                // Every field is sent trimmed, and empty optional fields go as
                                // empty strings. Each press from this screen instance reuses the
                                // same idempotencyKey.
                                api.createContact(
                                    customerId,
                                    name.trim(),
                                    dept.trim(),
                                    title.trim(),
                                    phone.trim(),
                                    mobile.trim(),
                                    email.trim(),
                                    notes.trim(),
                                    idempotencyKey,
                                )
                            }
                            // This runs only when createContact returns without throwing.
                            onDone()
                        } catch (e: Exception) {
                            // A 401 triggers onUnauthorized, and err is still set on the next
                            // line.
                            if (e is ApiException && e.code == 401) onUnauthorized()
                            // The fallback text is used when the exception carries no message.
                            err = e.message ?: "新增联系人失败"
                        } finally {
                            // Runs after success, failure or cancellation, so the form is always
                            // re-enabled.
                            saving = false
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !saving,
            ) {
                // The label follows the same saving flag that disables the button.
                Text(if (saving) "保存中…" else "保存联系人")
            }
        }
    }
}
