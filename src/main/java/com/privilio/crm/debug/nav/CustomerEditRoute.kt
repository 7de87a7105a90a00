/*
 * Renders the customer edit screen for a navigation entry, taking the customer id from the entry's
 * arguments. Saving and cancelling both pop the back stack, each through its own callback object.
 * The screen's logout callback goes to forceLogout with the shared login state.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi

/** Route composable for the customer edit screen. */
internal class CustomerEditRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no arguments or no id, the screen receives an empty string instead of null.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        com.privilio.crm.debug.ui.CustomerEditScreen(
            api = api,
            id = id,
            onSaved = CustomerEditBack(nav),
            onCancel = CustomerEditCancel(nav),
            onLogout = CustomerEditForceLogout(api, loggedIn),
        )
    }
}
