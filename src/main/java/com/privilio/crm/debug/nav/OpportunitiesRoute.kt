/*
 * Fills the opportunities destination with the shared work list for the opportunities kind, wiring
 * back, open, create and logout to the opportunity action objects, which hold either the nav
 * controller or the api and login flag.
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
 * Opportunities destination. Unlike quotes and cases, it reads no status argument.
 */
internal class OpportunitiesRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * Both route parameters go unused, since this destination has no argument and gives the list
     * no starting status.
     */
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // No status is passed, so the title is always the fixed "商机".
        WorkListScreen(
            api = api,
            kind = "opportunities",
            title = "商机",
            onBack = WorkOpportunitiesBackAction(nav),
            onOpen = WorkOpportunitiesItemAction(nav),
            onCreate = WorkOpportunitiesCreateAction(nav),
            onUnauthorized = WorkOpportunitiesForceLogoutAction(api, loggedIn),
        )
    }
}
