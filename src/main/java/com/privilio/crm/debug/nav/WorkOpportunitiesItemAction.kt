/*
 * Builds the route from the given id as is, so id 7 navigates to work/opportunities/7.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class WorkOpportunitiesItemAction(private val nav: NavHostController) :
    (String) -> Unit {
    override fun invoke(id: String) =
        nav.navigate("work/opportunities/$id")
}
