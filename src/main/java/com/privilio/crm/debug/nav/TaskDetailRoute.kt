/*
 * Renders the task-detail destination: it reads the task id from the back-stack entry and hands
 * TaskDetailScreen the API client, a back callback and a force-logout callback.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.TaskDetailScreen

internal class TaskDetailRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or a missing id key yields an empty string rather than null.
        val id = entry.arguments?.getString("id").orEmpty()
        TaskDetailScreen(
            api = api,
            taskId = id,
            onBack = TaskDetailBackAction(nav),
            onForceLogout = TaskDetailForceLogoutAction(api, loggedIn),
        )
    }
}
