/*
 * Shows the workbench. It loads the pending task page and then the work overview on the IO
 * dispatcher, then renders entry buttons filtered by canOpen and routed through onOpen. A refresh
 * counter keys the load effect, so each refresh press reruns both requests, and busy and error
 * track the latest run.
 */
package com.privilio.crm.debug.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.nav.Routes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 工作台：待接收任务与业务汇总；每个入口只在 canOpen(模块) 时显示，点击经 onOpen(路由) 打开。 */
@Composable
fun HomeScreen(api: CrmApi, canOpen: (String) -> Boolean, onOpen: (String) -> Unit) {
    var tasks by remember { mutableStateOf<CrmApi.TaskPage?>(null) }
    var overview by remember { mutableStateOf<CrmApi.WorkOverview?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key; its value matters only in that it changes.
    var refresh by remember { mutableStateOf(0) }
    LaunchedEffect(refresh) {
        // The previous error clears at the start of each run, while the old tasks and overview
        // stay on screen until they are replaced.
        busy = true; error = null
        // A 401 has already ended the session inside CrmApi; any other failure is shown.
        try {
            tasks = withContext(Dispatchers.IO) { HomeScreenTaskPage.invoke(api) }
            // Fetched only after tasks succeed; a failure in the task request skips it and leaves
            // the previous overview.
            overview = withContext(Dispatchers.IO) { HomeScreenWorkOverview.invoke(api) }
        } catch (e: Exception) { error = e.message } finally { busy = false }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("工作台", style = MaterialTheme.typography.titleLarge)
        if (busy) CircularProgressIndicator(); error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The task section needs both the module permission and a loaded page.
        if (canOpen("tasks")) tasks?.let { page ->
            OutlinedButton(onClick = { onOpen("tasks") }) { Text("待接收任务 ${page.total}") }
            if (page.items.isEmpty()) Text("暂无待接收任务")
            page.items.forEach { task ->
                OutlinedButton(onClick = { onOpen("tasks/${Uri.encode(task.id)}") }) {
                    // Blank parts are dropped before joining: title 报价跟进 with due date d and no
                    // customer name gives 报价跟进 · 截止 d.
                    Text(listOf(task.title, task.customerName, task.dueDate.takeIf { it.isNotBlank() }?.let { "截止 $it" }.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }
        }
        overview?.let { current ->
            if (canOpen("tasks")) OutlinedButton(onClick = { onOpen("tasks") }) { Text("逾期任务 ${current.overdueTasks}") }
            if (canOpen("quotes")) OutlinedButton(onClick = { onOpen(Routes.quotes("待审批")) }) { Text("待批报价 ${current.countStatus("quotes", "待审批")}") }
            if (canOpen("cases")) OutlinedButton(onClick = { onOpen(Routes.cases("待处理")) }) { Text("待处理售后 ${current.countStatus("cases", "待处理")}") }
            if (canOpen("orders")) OutlinedButton(onClick = { onOpen(Routes.orders("部分交付")) }) { Text("部分交付订单 ${current.countStatus("orders", "部分交付")}") }
            if (current.erpMessage.isNotBlank()) Text(current.erpMessage, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Disabled while loading, so a press cannot cancel and restart a load in progress.
        OutlinedButton(onClick = { refresh++ }, enabled = !busy) { Text("刷新") }
    }
}
