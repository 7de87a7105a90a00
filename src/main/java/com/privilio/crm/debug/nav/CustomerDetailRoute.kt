/*
 * Renders the customer detail screen for a navigation entry and wires each of its actions to a
 * callback object. The customer id read from the entry goes both to the screen and to the
 * callbacks that build customer-scoped routes. As a result, follow-up, edit, add-contact and
 * attachments all target the same customer. Editing a contact instead takes the contact id from
 * the screen when it is called.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi

/** Route composable for the customer detail screen. */
internal class CustomerDetailRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // An absent id becomes an empty string, and that value flows into every customer-scoped
        // route, for example customers//edit.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        com.privilio.crm.debug.ui.CustomerDetailScreen(
            api = api,
            customerId = id,
            onAddFollowUp = CustomerFollowUp(nav, id),
            onEdit = CustomerEditNav(nav, id),
            onAddContact = CustomerContactCreateNav(nav, id),
            onEditContact = ContactEditNav(nav),
            onViewAttachments = CustomerAttachmentsNav(nav, id),
            onBack = CustomerBack(nav),
            onLogout = CustomerForceLogout(api, loggedIn),
        )
    }
}
