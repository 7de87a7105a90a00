/*
 * Shows the quotes list through WorkListScreen, taking an optional status filter from the route's
 * arguments and handing back, open and forced-logout handling to the quote action objects.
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
 * Has the shape of a navigation destination's composable content, so the graph can register an
 * instance directly; api, nav and loggedIn are kept only to build the callbacks.
 */
internal class QuotesRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing, empty or whitespace-only status becomes null, so a status of " " gives the
        // plain title 报价 and no filter.
        val status: String? = entry.arguments?.getString("status")
            ?.takeIf { it.isNotBlank() }
        // The title and initialStatus come from the same status, so the heading names the filter
        // that is applied.
        WorkListScreen(
            api = api,
            kind = "quotes",
            title = if (status != null) "报价 · $status" else "报价",
            initialStatus = status,
            onBack = WorkQuotesBackAction(nav),
            onOpen = WorkQuotesItemAction(nav),
            onUnauthorized = WorkQuotesForceLogoutAction(api, loggedIn),
        )
    }
}
