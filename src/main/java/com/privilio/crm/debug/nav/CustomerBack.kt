/*
 * Back callback for the customer detail screen that pops the navigation back stack.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class CustomerBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
