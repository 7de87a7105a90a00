/*
 * Navigates to the edit route of the captured customer id, for example customers/7/edit.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class CustomerEditNav(private val nav: NavHostController, private val id: String) : () -> Unit {
    override fun invoke() = nav.navigate("customers/$id/edit")
}
