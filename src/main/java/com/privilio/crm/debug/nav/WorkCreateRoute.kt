/*
 * Shows the create form for whichever kind the route names and, once a record is saved, opens its
 * detail at work/<kind>/<id> with the form popped off the stack; back and logout use the shared
 * list actions.
 */
package com.privilio.crm.debug.nav

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.BusinessCreateScreen

/**
 * Create form for the kind argument. The new record opens in the form's place, so going back
 * from it returns to the list.
 */
internal class WorkCreateRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val kind = entry.arguments?.getString("kind").orEmpty()
        // For kind inquiries and new id a/b the detail route is work/inquiries/a%2Fb, and popUpTo
        // with inclusive removes the form itself, so back skips it.
        BusinessCreateScreen(
            api = api,
            kind = kind,
            onDone = { id ->
                nav.navigate("work/$kind/" + Uri.encode(id)) { popUpTo(Routes.BusinessCreate) { inclusive = true } }
            },
            onBack = ListPopBack(nav),
            onUnauthorized = ListForceLogout(api, loggedIn),
        )
    }
}
