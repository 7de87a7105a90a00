package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.TasksScreen

internal class TasksEntry(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        val api = api
        val nav = nav
        val loggedIn = loggedIn
        // The task id is placed in the route unencoded, so it must form a single path segment.
        TasksScreen(
            api = api,
            onOpenTask = { id -> nav.navigate("tasks/$id") },
            onCreateTask = { nav.navigate("tasks/create") },
            onLogout = { forceLogout(api, loggedIn) },
            searchExpanded = false,
            onOpenMyTasks = { nav.navigate("my-tasks") },
            onOpenPersonalItems = { nav.navigate("personal-items") },
        )
    }
}
