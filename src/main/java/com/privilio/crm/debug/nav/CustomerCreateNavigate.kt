/*
 * After a customer is created, navigates to "customers/" plus its id, applying CreateNavOptions.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class CustomerCreateNavigate(
    private val nav: NavHostController
) : Function1<String, Unit> {
    override fun invoke(
        id: String
    ) {
        nav.navigate("customers/" + id, CreateNavOptions)
    }
}
