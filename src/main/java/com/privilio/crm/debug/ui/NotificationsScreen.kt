/*
 * Shows the server's notifications one page at a time, with buttons to open an item's task, mark
 * an unread item read, change page and refresh. Loading runs in a LaunchedEffect keyed on the page
 * number and a refresh counter, so any change to either reloads the list. Both the load and the
 * mark-read action set a shared busy flag that disables the buttons. Both also send a 401 to
 * onUnauthorized.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
fun NotificationsScreen(api: CrmApi, onOpen: (String) -> Unit, onBack: () -> Unit, onUnauthorized: () -> Unit) {
    var page by remember { mutableStateOf(1) }
    var result by remember { mutableStateOf<CrmApi.NoticePage?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A counter used only as an effect key: incrementing it reruns the load even when the page
    // stays the same.
    var refresh by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // A 401 from the server ends the session; any other failure is shown as an error message.
    fun fail(e: Exception) {
        if (e is ApiException && e.code == 401) onUnauthorized() else error = e.message
    }
    // A change to page or refresh cancels any running load and starts a new one. Result keeps the
    // previous page until a load succeeds, so a failed load leaves the old items on screen.
    LaunchedEffect(page, refresh) {
        busy = true; error = null
        try { result = withContext(Dispatchers.IO) { api.listNotifications(page) } }
        catch (e: Exception) { fail(e) }
        finally { busy = false }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("站内通知 · 未读 ${result?.unread ?: 0}", style = MaterialTheme.typography.titleLarge); OutlinedButton(onClick = onBack) { Text("返回") }
        if (busy) CircularProgressIndicator(); error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While result is null, such as during the first load or after it fails, only the title,
        // the back button and the refresh button are shown.
        result?.let { current ->
            if (!current.enabled) Text("服务器尚未启用通知中心，任务页仍可查看原有提醒。")
            else if (current.items.isEmpty()) Text("暂无通知")
            current.items.forEach { item ->
                Text("${when(item.type){ "task.assigned" -> "任务分派"; "task.accepted" -> "任务已接收"; else -> "任务已完成"}} · ${item.title}", color = if (!item.read) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onOpen(item.taskId) }, enabled = !busy) { Text("查看任务") }
                    // After the server accepts the mark-read request, refresh++ reloads the page
                    // so the read state and unread count come from the server.
                    if (!item.read) OutlinedButton(onClick = { scope.launch { busy = true; error = null; try { withContext(Dispatchers.IO) { api.readNotification(item.id) }; refresh++ } catch (e: Exception) { fail(e) } finally { busy = false } } }, enabled = !busy) { Text("已读") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { page-- }, enabled = !busy && page > 1) { Text("上一页") }
                Text("第 $page 页")
                // Next is enabled while the pages so far cover less than the total. With pageSize
                // 20 and total 45, page 2 gives 40 < 45 (enabled) and page 3 gives 60 (disabled).
                OutlinedButton(onClick = { page++ }, enabled = !busy && page * current.pageSize < current.total) { Text("下一页") }
            }
        }
        OutlinedButton(onClick = { refresh++ }, enabled = !busy) { Text("刷新") }
    }
}
