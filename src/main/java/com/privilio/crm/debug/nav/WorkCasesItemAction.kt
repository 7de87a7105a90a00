/*
 * Builds the route from the given id as is, so id 42 navigates to work/cases/42.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class WorkCasesItemAction(private val nav: NavHostController) :
    (String) -> Unit {
    override fun invoke(id: String) =
        nav.navigate("work/cases/$id")
}
