package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.HomeScreen

/**
 * Builds the home route's content from the shared api, nav controller and current user.
 */
internal class HomeRoute(
    private val api: CrmApi,
    private val loggedIn: MutableState<Boolean>,
    private val nav: NavHostController,
    private val currentUser: MutableState<CrmApi.CurrentUser?>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Shortcuts show only for the modules the current user may open, and open like a tab.
        HomeScreen(
            api = api,
            canOpen = { crmAppAllowed(currentUser, it) },
            onOpen = { crmAppGoTab(nav, it) },
        )
    }
}
