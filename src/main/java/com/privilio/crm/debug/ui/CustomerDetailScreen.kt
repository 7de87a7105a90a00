/*
 * Shows one customer's profile, contacts, recent follow-ups and related records, and its bars lead
 * to follow-up, edit and dialing. A single reload action is created once and run on every
 * ON_RESUME, so the data refreshes each time the screen comes back into view. Once the detail
 * arrives, the attachment ids named in the rich notes are loaded as bitmaps. Related records load
 * separately, once per chosen tab. loadDetail holds the fetch logic and toggles the loading and
 * error state that the body reads.
 */
package com.privilio.crm.debug.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 客户详情：资料、备注与图片、联系人、最近跟进、相关报价/售后/订单；写跟进、编辑、新增联系人、附件。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerDetailScreen(
    api: CrmApi,
    customerId: String,
    onAddFollowUp: (String) -> Unit,
    onEdit: () -> Unit,
    onAddContact: () -> Unit,
    onEditContact: (String) -> Unit,
    onViewAttachments: () -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<CrmApi.CustomerDetail?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val noteImages = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    // remember has no key here, so the action keeps the customerId it was created with for the
    // life of this composition.
    val reload = remember { LoadDetailAction(scope, onLogout, loading, error, api, customerId, detail) }
    val relatedTab = remember { mutableStateOf(RelatedTab.Quotes) }
    val related = remember { mutableStateOf<List<CrmApi.WorkItem>>(emptyList()) }
    LaunchedEffect(relatedTab.value) {
        // The list is emptied first so records from the previous tab never appear under the newly
        // selected chip.
        related.value = emptyList()
        // A failure here only sets the message. The 401 check is not applied to related records.
        try { related.value = withContext(Dispatchers.IO) { loadRawWork(api, customerId, relatedTab) } } catch (e: Exception) { error.value = e.message }
    }
    // Loads on every return to this screen (edit, contacts and follow-up pop back to it), the first showing included.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) reload() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value returned here is the effect's DisposableEffectResult. It runs when
        // lifecycleOwner changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Note images are the attachments that the rich notes' <img src=".../attachments/{id}/view"> tags name.
    LaunchedEffect(detail.value?.crmNotesRich) {
        // The match stops at a slash or a quote. For example, src="/api/attachments/ab12/view"
        // captures ab12, and notes without such tags give an empty list.
        val ids = Regex("/attachments/([^/\"]+)/view").findAll(detail.value?.crmNotesRich.orEmpty()).map(GroupOneValue).toList()
        // The effect is keyed on the notes text. A reload that returns the same notes does not
        // fetch the images again.
        noteImages.value = withContext(Dispatchers.IO) { loadCustomerBitmaps(ids, api, customerId) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { CustomerDetailTitle(detail) },
                navigationIcon = { CustomerBackButton(onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") } },
                actions = { CustomerEditButton(onEdit) { Icon(Icons.Filled.Edit, contentDescription = "编辑") } },
            )
        },
        bottomBar = {
            CustomerContactRow(
                onFollowUp = onAddFollowUp,
                phone = detail.value?.customer?.officePhone.orEmpty(),
                onBack = onBack,
                detailState = detail,
                context = context,
                followUpLabel = { Text("写跟进") },
                dialLabel = { Text("拨号") },
                backLabel = { Text("返回") },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This text shows only before the first detail arrives. Later reloads keep the old
            // detail on screen while they run.
            if (loading.value && detail.value == null) Text("加载中…")
            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                // Retry calls the same reload that the resume observer runs.
                OutlinedButton(onClick = reload) { Text("重试") }
            }
            detail.value?.let { d ->
                CustomerInfoContent(d.customer, d, noteImages, onEdit, context)()
                OutlinedButton(onClick = onViewAttachments, modifier = Modifier.fillMaxWidth()) { Text("客户附件") }
                Text("联系人", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                ContactsContent(onAddContact, d, onEditContact)()
                Text("最近跟进", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (d.recentFollowUps.isEmpty()) Text("暂无跟进", color = MaterialTheme.colorScheme.onSurfaceVariant)
                for (f in d.recentFollowUps) {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(f.content)
                            // Blank parts are dropped before joining. With both fields blank, the
                            // 下一步 line is left out.
                            val next = listOf(f.nextAction, f.dueDate).filter { it.isNotBlank() }.joinToString(" · ")
                            if (next.isNotBlank()) Text("下一步：$next", style = MaterialTheme.typography.bodySmall)
                            Text(f.createdAt, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Text("相关记录", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choosing a chip changes relatedTab, which restarts the related-records
                    // effect.
                    RelatedTab.entries.forEach { tab -> FilterChip(relatedTab.value == tab, { relatedTab.value = tab }, { Text(tab.label) }) }
                }
                // The list is cleared when the tab changes, so this empty message also shows while
                // the new tab is loading.
                if (related.value.isEmpty()) Text("暂无${relatedTab.value.label}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                related.value.forEach { WorkItemCard(it, relatedTab.value.kind, Modifier.fillMaxWidth()) }
            }
        }
    }
}

/** Loads the customer on IO into detail; a 401 goes to onUnauthorized, any failure shows its message. */
internal fun loadDetail(
    scope: CoroutineScope,
    onUnauthorized: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: CrmApi,
    customerId: String,
    detail: MutableState<CrmApi.CustomerDetail?>,
) {
    // error is cleared before each attempt, so a retry hides the old message. On failure detail
    // keeps its previous value, and on a 401 onUnauthorized runs and the message is still set.
    scope.launch {
        loading.value = true
        error.value = null
        try {
            detail.value = withContext(Dispatchers.IO) { api.getCustomer(customerId) }
        } catch (e: Exception) {
            if (e is ApiException && e.code == 401) onUnauthorized()
            error.value = e.message ?: "加载客户失败"
        } finally {
            loading.value = false
        }
    }
}
