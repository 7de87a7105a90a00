/*
 * Fills the my-tasks destination with the task list limited to the user's own tasks; opening one
 * pushes tasks/<id>, create pushes tasks/create, and a lost session goes to forceLogout.
 */
package com.privilio.crm.debug.nav

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.TasksScreen

internal class MyTasksRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) {

    /**
     * Uri.encode keeps an id in one segment, so an id x y becomes tasks/x%20y; TasksRoute passes
     * ids unencoded.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reuses the task list screen for the user's own tasks. The my-tasks and personal-items
        // callbacks are not passed.
        TasksScreen(
            api = api,
            onOpen = { id -> nav.navigate("tasks/${Uri.encode(id)}") },
            onCreate = { nav.navigate("tasks/create") },
            onUnauthorized = { forceLogout(api, loggedIn) },
            mineOnly = true,
        )
    }
}
