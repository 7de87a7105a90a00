/*
 * Fills the tasks destination with the full task list, not only the user's own, plus links to the
 * my-tasks and personal-items destinations; opening and creating push tasks routes, and a lost
 * session goes to forceLogout.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.TasksScreen

internal class TasksRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) {

    /**
     * MyTasksRoute reuses the same screen with mineOnly true and without these two links.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The task id is placed in the route unencoded, so it must form a single path segment.
        TasksScreen(
            api = api,
            onOpen = { id -> nav.navigate("tasks/$id") },
            onCreate = { nav.navigate("tasks/create") },
            onUnauthorized = { forceLogout(api, loggedIn) },
            mineOnly = false,
            onMyTasks = { nav.navigate("my-tasks") },
            onPersonalItems = { nav.navigate("personal-items") },
        )
    }
}
