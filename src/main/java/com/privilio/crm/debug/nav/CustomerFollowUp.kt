/*
 * Follow-up callback for customer detail that joins the captured customer id with the name it
 * receives. It navigates to the route Routes.followUp builds from them.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

// -- CustomerDetailScreen callbacks ---------------------------------------

internal class CustomerFollowUp(private val nav: NavHostController, private val id: String) : (String) -> Unit {
    override fun invoke(name: String) {
        nav.navigate(Routes.followUp(id, name))
    }
}
