/*
 * Composable destination for creating a customer. It shows CustomerCreateScreen and wires in
 * navigation and logout callbacks built from the shared API client, controller and login state.
 * New callback objects are built on each call to invoke.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.CustomerCreateScreen

internal class CustomerCreateRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // On success the create route is replaced by the new customer's page, so back does not
        // return to the form. Back pops one entry, and forced logout goes through forceLogout;
        // scope and entry are not read.
        CustomerCreateScreen(
            api = api,
            onCreated = CustomerCreateNavigate(
                nav = nav
            ),
            onBack = CreatePopBack(
                nav = nav
            ),
            onForceLogout = CreateLogout(
                api = api,
                loggedIn = loggedIn
            )
        )
    }
}
