/*
 * Fills the inquiries destination with the shared work list for the inquiries kind: a chosen item
 * opens work/inquiries/<id>, create opens work/inquiries/create, and back and logout go to the
 * shared list actions.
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
 * Inquiries destination, the twin of the opportunities one: no status argument, and a create
 * action.
 */
internal class InquiriesRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Ids go into the route unencoded, unlike the create form's encoded detail route, so an id
        // must form one path segment.
        WorkListScreen(
            api = api,
            kind = "inquiries",
            title = "询价",
            onBack = ListPopBack(nav),
            onOpen = { nav.navigate("work/inquiries/$it") },
            onCreate = { nav.navigate("work/inquiries/create") },
            onUnauthorized = ListForceLogout(api, loggedIn),
        )
    }
}
