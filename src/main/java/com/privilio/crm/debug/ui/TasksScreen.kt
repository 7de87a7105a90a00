/*
 * Shows a paged task list for a selectable filter, along with counts of pending assignments and
 * creator notices, and passes all of this state to TaskListLayout. Changing the filter or page
 * number restarts the LaunchedEffect, which calls load(). load() cancels any earlier job and
 * fetches the page and counts on the IO dispatcher. mergeTaskPage then replaces the list on page 1
 * and appends later pages. In mineOnly mode the screen uses its own filter set, sorts each page by
 * status and skips the notice count.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Filters for the non-mineOnly mode. Keys must be unique because the filter is looked up by key.
 */
private val taskFilters = listOf(
    TaskFilter("unfinished", "待办", view = "unfinished"),
    TaskFilter("assigned", "待接收", view = "assigned-pending"),
    TaskFilter("notices", "通知", view = "creator-notices"),
    TaskFilter("acceptance", "待验收", status = "待验收"),
    TaskFilter("overdue", "已超期", status = "逾期"),
    TaskFilter("all", "全部任务")
)

@Composable
fun TasksScreen(
    api: CrmApi,
    onOpen: (String) -> Unit = {},
    onCreate: () -> Unit = {},
    onUnauthorized: () -> Unit = {},
    mineOnly: Boolean = false,
    onMyTasks: () -> Unit = {},
    onPersonalItems: () -> Unit = {}
) {
    var result by remember { mutableStateOf(CrmApi.TaskPage(emptyList(), 0, 1, 10)) }
    // Keyed by mineOnly, so switching mode resets the key to that mode's default ("all" or
    // "unfinished"), which its filter list holds. This keeps first() below from throwing.
    var filterKey by remember(mineOnly) { mutableStateOf(if (mineOnly) "all" else "unfinished") }
    var pageNumber by remember { mutableIntStateOf(1) }
    var pendingCount by remember { mutableIntStateOf(0) }
    var noticeCount by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Holds the in-flight load so that the next load() can cancel it before starting.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    val loadGeneration = remember { mutableIntStateOf(0) }
    val filters = if (mineOnly) {
        listOf(
            TaskFilter("all", "全部状态"),
            TaskFilter("assigned", "待处理", view = "assigned-pending"),
            TaskFilter("processing", "处理中", status = "处理中"),
            TaskFilter("acceptance", "待验收", status = "待验收"),
            TaskFilter("completed", "已完成", status = "已完成"),
            TaskFilter("overdue", "已超期", status = "逾期")
        )
    } else {
        taskFilters
    }
    // first() throws if no key matches, so filterKey may only take keys from the current filter
    // list.
    val filter = filters.first { it.key == filterKey }

    fun load() {
        // Each call takes a new generation number, which the finally block compares against. A
        // cancelled older load can reach finally after a newer one has started, and this check
        // keeps it from clearing the newer load's loading flag.
        loadGeneration.intValue += 1
        val generation = loadGeneration.intValue
        // Captured before launching so the request uses the page that was current when load() was
        // called.
        val requestedPage = pageNumber
        loadJob.value?.cancel()
        loadJob.value = scope.launch {
            loading = true
            error = null
            try {
                val (page, pending, notices) = withContext(Dispatchers.IO) {
                    val page = api.listTasks(filter.status, filter.view, requestedPage, 10, mineOnly)
                    // On page 1 of the pending view, the page's own total already is the pending
                    // count, so a second request is skipped.
                    val pending = if (filter.view == "assigned-pending" && pageNumber == 1) {
                        page.total
                    } else {
                        api.listTasks(view = "assigned-pending", pageSize = 10).total
                    }
                    val notices = if (mineOnly) {
                        0
                    } else if (filter.view == "creator-notices" && pageNumber == 1) {
                        page.total
                    } else {
                        api.listTasks(view = "creator-notices", pageSize = 10).total
                    }
                    Triple(page, pending, notices)
                }
                // Ranks: pending 0, in progress or blocked 1, done or closed 2, anything else 3.
                // Statuses 处理中, 待处理, 已完成 become 待处理, 处理中, 已完成. sortedBy is stable, so equal ranks
                // keep server order. Sorting only applies within one page.
                val orderedPage = if (mineOnly) {
                    page.copy(items = page.items.sortedBy {
                        when (it.status) {
                            "待处理" -> 0
                            "处理中", "阻塞", "已阻塞" -> 1
                            "已完成", "已核对", "已关闭", "关闭" -> 2
                            else -> 3
                        }
                    })
                } else {
                    page
                }
                result = mergeTaskPage(result, orderedPage)
                pendingCount = pending
                noticeCount = notices
            } catch (e: CancellationException) {
                // Rethrown so a superseded load ends quietly instead of showing an error.
                throw e
            } catch (e: ApiException) {
                // On 401 the error stays null and control passes to onUnauthorized.
                if (e.code == 401) onUnauthorized() else error = e.message
            } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally {
                // Only the most recent load may clear the loading flag.
                if (generation == loadGeneration.intValue) loading = false
            }
        }
    }

    // The effect only starts a job in scope and returns, so overlapping loads are handled by the
    // job cancel in load().
    LaunchedEffect(filterKey, pageNumber) { load() }

    TaskListLayout(
        mineOnly = mineOnly,
        filters = filters.map { it.key to it.label },
        selectedFilter = filterKey,
        pendingCount = pendingCount,
        noticeCount = noticeCount,
        page = result,
        loading = loading,
        error = error,
        onFilter = { if (it != filterKey) { loading = true; filterKey = it; pageNumber = 1; result = CrmApi.TaskPage(emptyList(), 0, 1, 10) } },
        onRefresh = { if (pageNumber == 1) load() else { loading = true; pageNumber = 1 } },
        onLoadMore = { if (!loading) { loading = true; pageNumber += 1 } },
        onOpen = onOpen,
        onCreate = onCreate,
        onMyTasks = onMyTasks,
        onPersonalItems = onPersonalItems
    )
}

/** One filter of the task list: a view or a status the server filters by (neither = every task). */
private data class TaskFilter(val key: String, val label: String, val view: String? = null, val status: String? = null)

/** Page 1 replaces the list; a later page is appended, skipping tasks already shown. */
internal fun mergeTaskPage(current: CrmApi.TaskPage, next: CrmApi.TaskPage): CrmApi.TaskPage =
    if (next.page == 1) next
    else next.copy(items = current.items + next.items.filter { task -> current.items.none { it.id == task.id } })
