package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.WorkListScreen

/**
 * Orders destination, the twin of the cases one. Orders are not created in the app, so it passes
 * no onCreate.
 */
internal class OrdersRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing, empty or whitespace-only status means no filter.
        val status: String? = entry.arguments?.getString("status")
            ?.takeIf { it.isNotBlank() }
        WorkListScreen(
            api = api,
            kind = "orders",
            title = if (status != null) "订单 · $status" else "订单",
            initialStatus = status,
            onBack = ListPopBack(nav),
            onOpen = { nav.navigate("work/orders/$it") },
            onUnauthorized = ListForceLogout(api, loggedIn),
        )
    }
}
