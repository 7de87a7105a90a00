/*
 * Supplies the task-creation destination's content as a composable function of scope and
 * back-stack entry; it ignores both and renders TaskCreateScreen with the API client and
 * callbacks.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.TaskCreateScreen

internal class TaskCreateRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // The callback objects are constructed afresh on every recomposition, since none of them
        // is remembered.
        TaskCreateScreen(
            api = api,
            onSaved = TaskCreateSavedAction(nav),
            onBack = TaskCreateBackAction(nav),
            onForceLogout = TaskCreateForceLogoutAction(api, loggedIn),
        )
    }
}
