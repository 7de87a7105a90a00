/*
 * Fills the opportunity edit destination: the id argument picks the opportunity for
 * OpportunityEditScreen, back pops the current entry through the shared list action, and a lost
 * session goes to the shared logout action.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.OpportunityEditScreen

/**
 * Opportunity edit destination. Saving and going back both pop to the opportunity's detail.
 */
internal class WorkOpportunityEditRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing id argument becomes an empty string rather than null.
        OpportunityEditScreen(
            api = api,
            id = entry.arguments?.getString("id").orEmpty(),
            onBack = ListPopBack(nav),
            onUnauthorized = ListForceLogout(api, loggedIn),
        )
    }
}
