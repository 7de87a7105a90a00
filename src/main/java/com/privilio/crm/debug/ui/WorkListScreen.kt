/*
 * Shows one page of CRM work items of a given kind as a list of cards, with a status filter, a
 * hide-completed toggle, refresh and paging. WorkListScreen keeps its query and result values in
 * remembered Compose state. A LaunchedEffect keyed on the query inputs calls load(), which fetches
 * a page on the IO dispatcher and writes items, total and pageSize back. The body then shows a
 * spinner, an error, empty text or the list, checked in that order. WorkItemCard renders one item,
 * and its StatusBadge colours the status through statusBadgeColors, which shares
 * COMPLETED_WORK_STATUSES with the client-side completed filter.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Matching against this set is exact and whole-string, so a status with extra text around one of
 * these labels is not counted as completed.
 */
val COMPLETED_WORK_STATUSES =
  setOf("已完成", "已关闭", "已核对", "已删除", "关闭")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkListScreen(
  api: CrmApi,
  kind: String,
  title: String,
  initialStatus: String? = null,
  customerId: String? = null,
  onBack: () -> Unit,
  onOpen: (String) -> Unit = {},
  onCreate: (() -> Unit)? = null,
  onUnauthorized: () -> Unit = {},
) {
  // Items, loading, page, total and pageSize keep their MutableState holders as named vals because
  // WorkListContent below is handed the holders themselves, not their current values.
  val itemsState = remember { mutableStateOf<List<CrmApi.WorkItem>>(emptyList()) }
  var items by itemsState
  var error by remember { mutableStateOf<String?>(null) }
  val loadingState = remember { mutableStateOf(false) }
  var loading by loadingState
  var queryStatus by remember { mutableStateOf(initialStatus) }
  var hideCompleted by remember { mutableStateOf(false) }
  val pageState = remember { mutableStateOf(1) }
  var page by pageState
  val totalState = remember { mutableStateOf(0) }
  var total by totalState
  // Starts at 10, but each successful load overwrites it with the page size the server reports,
  // and the next request sends that value.
  val pageSizeState = remember { mutableStateOf(10) }
  var pageSize by pageSizeState
  val scope = rememberCoroutineScope()
  // A non-blank initial status means the screen was opened with a fixed filter.
  val isReadOnlyFilter = initialStatus?.isNotBlank() == true

  // Each call launches a new coroutine in the composition's scope, which lets both the effect and
  // the Refresh button use it. It reads queryStatus, page and pageSize as they are at launch time.
  fun load() {
    scope.launch {
      loading = true
      error = null
      try {
        val r = withContext(Dispatchers.IO) {
          // One generic list per kind; a null or blank customer id lists across all customers.
          api.listWorkPage(kind, queryStatus, customerId, page, pageSize)
        }
        // Completed items are only hidden client-side when no status filter is active.
        items = if (queryStatus != null) r.items else filterCompletedItems(r.items, hideCompleted)
        // total is the server's count, so when the hide-completed filter removes rows, a page can
        // hold fewer cards than pageSize while total stays the same.
        total = r.total
        pageSize = r.pageSize
      } catch (e: ApiException) {
        // The caller is told about a 401 first, and the error text and empty list are still set in
        // case this screen stays shown.
        if (e.code == 401) onUnauthorized()
        error = e.message
        items = emptyList()
      } catch (e: Exception) {
        // A fixed message is used when the exception carries none, so error is non-null here and
        // the error branch is taken on every failure.
        error = e.message ?: "加载失败"
        items = emptyList()
      } finally {
        // Cleared in finally so the buttons are enabled again after a failure as well as after a
        // success.
        loading = false
      }
    }
  }

  // Any change to these keys reloads. pageSize is not a key, so a new page size from the server
  // does not start another fetch.
  LaunchedEffect(kind, queryStatus, hideCompleted, customerId, page) { load() }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text(title) },
        navigationIcon = {
          IconButton(onClick = onBack) {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
          }
        },
        actions = {
          if (onCreate != null) {
            OutlinedButton(onClick = onCreate) {
              Text("新建")
            }
          }
        },
      )
    },
  ) { padding ->
    Column(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(padding)
          .padding(horizontal = 16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Clearing the fixed initial status sets queryStatus to null, which swaps this row to the
        // hide-completed toggle, and it also resets to page 1. Those key changes reload through
        // the effect.
        if (queryStatus != null && isReadOnlyFilter) {
          OutlinedButton(
            onClick = {
              queryStatus = null
              hideCompleted = false
              page = 1
            },
            enabled = !loading,
          ) { Text("清除筛选") }
          Text(
            "当前: $queryStatus",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        } else {
          // Toggling also resets to page 1. Both values are effect keys, so the click leads to a
          // reload.
          OutlinedButton(
            onClick = {
              hideCompleted = !hideCompleted
              page = 1
            },
            enabled = !loading,
          ) { Text(if (hideCompleted) "显示全部" else "隐藏已完成") }
          Spacer(Modifier.weight(1f))
        }
        // Refresh calls load() directly because it changes none of the effect keys.
        OutlinedButton(onClick = { load() }, enabled = !loading) { Text("刷新") }
      }
      when {
        // Loading is checked first, so the spinner replaces any stale error or list during a
        // fetch. Error comes before emptiness because a failed load also empties items.
        loading -> Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.Center,
        ) {
          CircularProgressIndicator()
        }
        error != null ->
          Text(
            "错误: $error",
            modifier = Modifier.padding(8.dp),
            color = MaterialTheme.colorScheme.error,
          )
        items.isEmpty() ->
          Text("暂无记录", modifier = Modifier.padding(8.dp))
        else ->
          LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            // The cards, then the paging bar as the last list entry, so it scrolls with them. It is
            // absent when the list is empty or errored.
            content = WorkListContent(itemsState, kind, onOpen, totalState, pageState, loadingState, pageSizeState),
          )
      }
    }
  }
}

@Composable
fun WorkItemCard(
  item: CrmApi.WorkItem,
  kind: String,
  modifier: Modifier = Modifier,
  compact: Boolean = false,
) {
  // The date falls back through blank fields. For example, an order with a blank promisedDate
  // shows dueDate, and createdAt if dueDate is blank too.
  val dateText = when (kind) {
    "orders" -> item.promisedDate.ifBlank { item.dueDate }.ifBlank { item.createdAt }
    "quotes" -> item.validUntil.ifBlank { item.dueDate }.ifBlank { item.createdAt }
    else -> item.dueDate.ifBlank { item.createdAt }
  }
  val assigneeName = item.assigneeName.ifBlank { item.ownerName }
  // Cents become yuan with two decimals in the China locale, so 12345 becomes ¥123.45. A null
  // totalCents gives null, and no amount is added.
  val totalText = item.totalCents?.let { "¥%.2f".format(Locale.CHINA, it / 100.0) }
  // The parts are later joined with a middle dot. The customer name is dropped in compact mode,
  // and the amount is added only for orders.
  val supportParts = buildList {
    if (item.customerName.isNotBlank() && !compact) add(item.customerName)
    if (dateText.isNotBlank()) add(dateText)
    if (assigneeName.isNotBlank()) add(assigneeName)
    if (kind == "orders" && !totalText.isNullOrBlank()) add(totalText)
  }
  val cardPadding = if (compact) 12.dp else 14.dp
  Card(modifier = modifier.fillMaxWidth()) {
    Column(
      modifier = Modifier.padding(cardPadding),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          item.title.ifBlank { "（无标题）" },
          modifier = Modifier.weight(1f).padding(end = 8.dp),
          fontWeight = FontWeight.SemiBold,
          style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
        )
        StatusBadge(status = item.status)
      }
      if (supportParts.isNotEmpty()) {
        Text(
          supportParts.joinToString(" · "),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
  }
}

@Composable
fun StatusBadge(status: String) {
  // A blank status renders nothing, so the title row then holds only the title.
  if (status.isBlank()) return
  val (bg, fg) = statusBadgeColors(status)
  Surface(
    shape = MaterialTheme.shapes.small,
    color = bg,
  ) {
    Text(
      status,
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
      color = fg,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}

@Composable
fun statusBadgeColors(status: String): Pair<Color, Color> {
  val colorScheme = MaterialTheme.colorScheme
  // Branches are tried in order and the first match wins. For example, a status containing both 待
  // and 逾期 gets the tertiary pair, not the error pair. Completed statuses must match exactly,
  // while the other branches match by substring.
  return when {
    status in COMPLETED_WORK_STATUSES || status == "已完成" ->
      colorScheme.surfaceVariant to colorScheme.onSurfaceVariant
    status.contains("待") || status.contains("审批") || status.contains("处理") ->
      colorScheme.tertiaryContainer to colorScheme.onTertiaryContainer
    status.contains("部分") || status.contains("进行") ->
      colorScheme.primaryContainer to colorScheme.onPrimaryContainer
    status.contains("逾期") || status.contains("阻塞") || status.contains("拒") ->
      colorScheme.errorContainer to colorScheme.onErrorContainer
    else ->
      colorScheme.secondaryContainer to colorScheme.onSecondaryContainer
  }
}

private fun filterCompletedItems(items: List<CrmApi.WorkItem>, hideCompleted: Boolean): List<CrmApi.WorkItem> {
  // With hiding off, the same list is returned unchanged.
  return if (!hideCompleted) items else items.filterNot { it.status in COMPLETED_WORK_STATUSES }
}
