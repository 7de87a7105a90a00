/*
 * Fills the customers destination with CustomersScreen: opening a customer pushes customers/<id>,
 * create pushes customers/create, and a lost session goes to forceLogout.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.CustomersScreen

internal class CustomersRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The id goes into the route unencoded, so it must form a single path segment.
        CustomersScreen(
            api = api,
            onOpen = { id -> nav.navigate("customers/$id") },
            onCreate = { nav.navigate("customers/create") },
            onUnauthorized = { forceLogout(api, loggedIn) },
        )
    }
}
