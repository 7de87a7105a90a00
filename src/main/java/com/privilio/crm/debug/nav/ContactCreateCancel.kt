/*
 * Cancel callback for contact creation that pops one entry off the navigation back stack.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class ContactCreateCancel(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
