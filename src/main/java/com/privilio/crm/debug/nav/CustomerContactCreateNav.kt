/*
 * Navigates to contact creation under the customer id captured at construction, for example
 * customers/7/contacts/create.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class CustomerContactCreateNav(private val nav: NavHostController, private val id: String) : () -> Unit {
    override fun invoke() = nav.navigate("customers/$id/contacts/create")
}
