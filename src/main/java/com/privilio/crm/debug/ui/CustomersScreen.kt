/*
 * Renders a searchable, paged customer list and switches to the claimable pool screen when asked.
 * Searches run in a coroutine, and the fetch itself runs on the IO dispatcher. Results, errors and
 * the loading flag are written back into remembered state, which recomposes the list. The page,
 * total, page size and loading state holders are shared with the pager row, so a page change there
 * sets `page` and triggers a reload through `LaunchedEffect`.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CustomersScreen(
    api: CrmApi,
    onOpen: (String) -> Unit,
    onCreate: () -> Unit,
    onUnauthorized: () -> Unit = {},
) {
    // While the pool flag is set, the pool screen replaces this screen entirely. Its back callback
    // clears the flag so the list shows again.
    var showPool by remember { mutableStateOf(false) }
    if (showPool) {
        CustomerPoolScreen(api = api, onBack = { showPool = false }, onUnauthorized = onUnauthorized)
        return
    }
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<CrmApi.Customer>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // These values are kept as state holders as well as delegated vars. The holders are handed to
    // `loadCustomerPage` and the pager row, which work on the objects themselves.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val pageState = remember { mutableStateOf(1) }
    var page by pageState
    val totalState = remember { mutableStateOf(0) }
    var total by totalState
    val pageSizeState = remember { mutableStateOf(25) }
    var pageSize by pageSizeState
    val scope = rememberCoroutineScope()

    // The default `q` is read when `load` is called, so a call with no arguments uses the current
    // search text. The page comes from `pageState`, not from a parameter.
    fun load(q: String = query) {
        scope.launch {
            loading = true
            error = null
            try {
                val result = withContext(Dispatchers.IO) { loadCustomerPage(api, q, pageState) }
                items = result.items
                total = result.total
                pageSize = result.pageSize
            } catch (e: ApiException) {
                // A 401 reports to the caller but still falls through to show the message and
                // clear the list.
                if (e.code == 401) onUnauthorized()
                error = e.message
                items = emptyList()
            } catch (e: Exception) {
                // Non-API failures with no message fall back to a fixed load-failure text.
                error = e.message ?: "加载失败"
                items = emptyList()
            } finally {
                // Runs on success and on every caught failure, so the buttons are re-enabled after
                // each attempt.
                loading = false
            }
        }
    }

    // Runs on first composition and again whenever `page` changes, including changes made from the
    // pager row.
    LaunchedEffect(page) { load() }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("客户", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Button(onClick = onCreate, enabled = !loading) { Text("+ 新建") }
        }
        OutlinedButton(onClick = { showPool = true }, enabled = !loading) {
            Text("公海（认领）")
        }
        OutlinedTextField(value = query, onValueChange = { query = it }, label = { Text("搜索") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Resets to the first page and then searches with the current text.
        Button(onClick = { page = 1; load(query) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            Text(if (loading) "搜索中…" else "搜索")
        }
        when {
            loading -> CircularProgressIndicator(modifier = Modifier.padding(8.dp).align(Alignment.CenterHorizontally))
            error != null -> Text("错误: $error", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(4.dp))
            items.isEmpty() -> Text("无结果", modifier = Modifier.padding(4.dp))
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys must be unique. Two customers with the same id in one page would break the
            // list.
            items(items, key = { it.id }) { customer -> CustomerCard(customer) { onOpen(customer.id) } }
            // The pager row builder returns a function, which is invoked here with this item's
            // scope.
            item { CustomersPagerRow(totalState, pageState, loadingState, pageSizeState)(this) }
        }
    }
}

@Composable
internal fun CustomerCard(customer: CrmApi.Customer, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title falls back from name to short name to a placeholder, and each step skips
            // blank values.
            val title = customer.name.ifBlank { customer.shortName }.ifBlank { "(未命名)" }
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Blank fields are dropped before joining. For example, code "C01", phone "", owner
            // "Ops" and source "" give "C01 · Ops". If every field is blank, the id is shown
            // instead.
            val sub = listOf(customer.code, customer.phone, customer.ownerName, customer.source)
                .filter { it.isNotBlank() }
                .joinToString(" · ").ifBlank { customer.id }
            if (sub.isNotBlank()) Text(sub, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
