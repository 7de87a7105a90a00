/*
 * Creates a customer from a form in which only the name is required. A blank name is rejected
 * before any request is made. The save runs createCustomer on IO with an idempotency key that is
 * remembered for the life of the screen. A successful save hands the new id to onCreated. While
 * the saving flag is set, every input and button is disabled.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 新建客户：名称必填；一次表单一个幂等键，重试不会重复建档；成功后打开新客户。 */
@Composable
fun CustomerCreateScreen(api: CrmApi, onCreated: (String) -> Unit, onBack: () -> Unit, onForceLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember has no key here, so the key is generated once. Every retry from this form then
    // sends the same key.
    val idempotencyKey = remember(calculation = IdempotencyKeyGenerator)
    val name = remember(calculation = NameStateInit)
    val shortName = remember(calculation = CustomerEditScreenShortNameState)
    val contact = remember(calculation = ContactStateInit)
    val phone = remember(calculation = PhoneStateInit)
    val region = remember(calculation = CustomerEditScreenRegionState)
    val source = remember { mutableStateOf("") }
    val notes = remember(calculation = NotesStateInit)
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, enabled = !saving) { Text("返回") }
            Text("新建客户", style = MaterialTheme.typography.titleLarge)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(name.value, NameChangeHandler(name), Modifier.fillMaxWidth(), enabled = !saving, label = { Text("客户名称（必填）") })
        OutlinedTextField(shortName.value, ShortNameChangeHandler(shortName), Modifier.fillMaxWidth(), enabled = !saving, label = { Text("简称") })
        OutlinedTextField(contact.value, ContactChangeHandler(contact), Modifier.fillMaxWidth(), enabled = !saving, label = { Text("联系人") })
        OutlinedTextField(phone.value, PhoneChangeHandler(phone), Modifier.fillMaxWidth(), enabled = !saving, label = { Text("电话") })
        OutlinedTextField(region.value, RegionChangeHandler(region), Modifier.fillMaxWidth(), enabled = !saving, label = { Text("地区") })
        OutlinedTextField(source.value, { source.value = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("来源（留空为手机端新增）") })
        OutlinedTextField(notes.value, NotesChangeHandler(notes), Modifier.fillMaxWidth(), enabled = !saving, label = { Text("备注") }, minLines = 3)
        Button(
            onClick = {
                if (name.value.isBlank()) {
                    // A name of only spaces counts as blank. saving stays false, so the form
                    // remains editable.
                    error = "请填写客户名称"
                    return@Button
                }
                saving = true
                error = null
                scope.launch {
                    try {
                        val customer = withContext(Dispatchers.IO) {
                            // Every field except notes is trimmed. For example, "  Acme " is sent
                            // as "Acme", while the notes keep their leading and trailing spaces
                            // and line breaks.
                            api.createCustomer(name.value.trim(), shortName.value.trim(), contact.value.trim(), phone.value.trim(), region.value.trim(), source.value.trim(), notes.value, idempotencyKey)
                        }
                        onCreated(customer.id)
                    } catch (e: Exception) {
                        // A 401 calls onForceLogout and then still sets the error message.
                        if (e is ApiException && e.code == 401) onForceLogout()
                        error = e.message ?: "新建客户失败"
                    } finally {
                        // This runs after success too, once onCreated has already been called, and
                        // after any failure, which re-enables the form for a retry.
                        saving = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) { Text(if (saving) "保存中…" else "保存客户") }
    }
}
