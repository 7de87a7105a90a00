/*
 * Renders the notifications screen for a navigation entry. Unlike the other routes shown, it reads
 * no arguments from the entry. It only wires opening a notification, going back and unauthorized
 * handling to callback objects.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi

/** Route composable for the notifications screen. */
internal class NotificationsRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // New callback objects are created on each composition, and each holds only the controller
        // or the API and login state.
        com.privilio.crm.debug.ui.NotificationsScreen(
            api = api,
            onOpen = NotificationsSelect(nav),
            onBack = NotificationsBack(nav),
            onUnauthorized = NotificationsForceLogout(api, loggedIn),
        )
    }
}
