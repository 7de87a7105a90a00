/*
 * Builds the route from the given id as is, so id 42 navigates to work/quotes/42.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class WorkQuotesItemAction(private val nav: NavHostController) :
    (String) -> Unit {
    override fun invoke(id: String) =
        nav.navigate("work/quotes/$id")
}
