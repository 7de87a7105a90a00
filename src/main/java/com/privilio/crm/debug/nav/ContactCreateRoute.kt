/*
 * Renders the contact create screen for a navigation entry. It reads the customer id from the
 * entry's arguments and wires the screen's done, back and unauthorized callbacks to navigation and
 * logout objects.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi

/** Route composable for the contact create screen. */
internal class ContactCreateRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or a missing id becomes an empty string rather than null, so
        // the screen always gets a non-null customer id.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        // Both onDone and onBack pop the back stack, so finishing and cancelling return to the
        // same previous destination.
        com.privilio.crm.debug.ui.ContactCreateScreen(
            api = api,
            customerId = id,
            onDone = ContactCreateBack(nav),
            onBack = ContactCreateCancel(nav),
            onUnauthorized = ContactCreateForceLogout(api, loggedIn),
        )
    }
}
