/*
 * Opens a task's detail route when invoked with the task id.
 */
package com.privilio.crm.debug.nav

import android.net.Uri

import androidx.navigation.NavHostController

/** 跳转到任务详情（参数编码后拼到 tasks 路由）。 */
class NotificationsSelect(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(taskId: String) {
        // Uri.encode escapes slashes and spaces, so the id stays a single path segment after
        // tasks/.
        nav.navigate("tasks/" + Uri.encode(taskId))
    }
}
