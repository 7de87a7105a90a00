/*
 * Fills the plans destination with PlansScreen: back pops the current entry and a lost session
 * goes to forceLogout with the shared api and login flag.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.PlansScreen

/** Route composable for the weekly and monthly plans. */
internal class PlansRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Neither route parameter is read, so no arguments reach the screen.
        PlansScreen(
            api = api,
            onBack = { nav.popBackStack() },
            onUnauthorized = { forceLogout(api, loggedIn) },
        )
    }
}
