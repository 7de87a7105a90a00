/*
 * Shows one project under four tabs: an overview with a stage report form, paged project tasks,
 * members and related documents. Two effects load data separately. The detail loads whenever
 * projectId changes and shows busy, while the task page loads whenever projectId or the page
 * number changes and does not show busy. Both send errors through failAction with onForceLogout.
 * The report submit receives the detail state, and document buttons either open another project or
 * download and view a file.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 客户项目详情：概览与阶段汇报、项目任务、成员、凭证（项目文档）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectDetailScreen(api: CrmApi, projectId: String, onBack: () -> Unit, onOpenProject: (String) -> Unit, onForceLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<CrmApi.WorkDetail?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Tab names double as keys: the tab row and the when branches compare against the same
    // strings.
    val tab = remember { mutableStateOf("概览") }
    // Pages count from 1; the pager buttons change this value and re-key the task effect.
    val listPage = remember { mutableStateOf(1) }
    var tasks by remember { mutableStateOf<CrmApi.WorkPage?>(null) }
    LaunchedEffect(projectId) {
        busy.value = true
        try { detail.value = withContext(Dispatchers.IO) { fetchProjectDetail(api, projectId) } } catch (e: Exception) { failAction(onForceLogout, error, e) } finally { busy.value = false }
    }
    LaunchedEffect(projectId, listPage.value) {
        // Task loading does not touch busy, so page changes show no spinner, and a failure leaves
        // the previous page on screen.
        try { tasks = withContext(Dispatchers.IO) { loadProjectTasks(api, projectId, listPage) } } catch (e: Exception) { failAction(onForceLogout, error, e) }
    }
    Scaffold(topBar = { TopAppBar(title = { ProjectDetailTitle(detail) }, navigationIcon = { ProjectDetailBackButton(onBack) }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                listOf("概览", "项目任务", "成员", "凭证").forEach { TextButton(ProjectDetailTabClick(it, tab)) { ProjectDetailTabText(it) } }
            }
            if (busy.value) CircularProgressIndicator()
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val d = detail.value
            // Nothing renders below the tabs until the detail loads, even on the tasks tab.
            when {
                d == null -> {}
                tab.value == "概览" -> {
                    WorkItemCard(d.record, "projects")
                    // Missing fields show as an empty stage and 0% through optString and optInt.
                    Text("阶段：${d.raw.optString("project_stage")} · 进度 ${d.raw.optInt("progress_percent")}%")
                    ProjectReportForm(d.raw, busy.value, ProjectDetailReportSubmit(scope, busy, error, api, projectId, d, detail, onForceLogout))
                }
                // The tasks tab stays empty until its page has loaded.
                tab.value == "项目任务" -> tasks?.let { page ->
                    page.items.forEach { WorkItemCard(it, "tasks") }
                    Text("共 ${page.total} 条 · 第 ${page.page} 页", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ listPage.value -= 1 }, enabled = page.page > 1) { Text("上一页") }
                        // Next stays enabled while the pages so far hold fewer rows than total:
                        // page 2 with size 20 and total 45 gives 40 < 45, and page 3 gives 60,
                        // which disables it.
                        OutlinedButton({ listPage.value += 1 }, enabled = page.page * page.pageSize < page.total) { Text("下一页") }
                    }
                }
                tab.value == "成员" -> d.raw.optJSONArray("project_members")?.let { members ->
                    for (i in 0 until members.length()) members.getJSONObject(i).let { Text(listOf(it.optString("name"), it.optString("role")).filter(String::isNotBlank).joinToString(" · ")) }
                }
                // 凭证: a document opens in a viewer app; a related project opens its own detail.
                else -> d.related.forEach { doc ->
                    OutlinedButton({
                        // The document is fetched in the screen scope and passed to viewWorkFile
                        // under a name built from its id and title.
                        if (doc.kind == "projects") onOpenProject(doc.id)
                        else scope.launch { viewWorkFile(context, "${doc.id}-${doc.title}", onForceLogout, error) { api.downloadProjectDocument(doc.id) } }
                    }) { Text(doc.title) }
                }
            }
        }
    }
}
