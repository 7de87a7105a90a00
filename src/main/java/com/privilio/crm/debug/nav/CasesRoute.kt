/*
 * Fills the after-sales cases destination: an optional status argument sets both the list's
 * starting filter and its title, and back, open, create and logout go to action objects bound to
 * the nav controller or to the api and login flag.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.WorkListScreen

/**
 * Implements the composable function type, so an instance serves as route content.
 */
internal class CasesRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing, empty or whitespace-only status becomes null, so the list and title stay
        // unfiltered.
        val status: String? = entry.arguments?.getString("status")
            ?.takeIf { it.isNotBlank() }
        // With status 待处理 the title reads 售后 · 待处理 and the list starts filtered on it; with none,
        // the title is plain 售后.
        WorkListScreen(
            api = api,
            kind = "cases",
            title = if (status != null) "售后 · $status" else "售后",
            initialStatus = status,
            onBack = WorkCasesBackAction(nav),
            onOpen = WorkCasesItemAction(nav),
            onCreate = WorkCasesCreateAction(nav),
            onUnauthorized = WorkCasesForceLogoutAction(api, loggedIn),
        )
    }
}
