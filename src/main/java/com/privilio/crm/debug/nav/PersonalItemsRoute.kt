/*
 * Fills the personal items destination with PersonalItemsScreen and the shared api; back pops one
 * entry and a lost session calls forceLogout with the login flag.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.PersonalItemsScreen

/**
 * Keeps nav and the login flag only to wire the back and logout callbacks.
 */
internal class PersonalItemsRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The route arguments are unused; the screen gets only the api and the two callbacks.
        PersonalItemsScreen(
            api = api,
            onBack = { nav.popBackStack() },
            onUnauthorized = { forceLogout(api, loggedIn) },
        )
    }
}
