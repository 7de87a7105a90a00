/*
 * Cancel callback for customer editing that pops one back stack entry.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class CustomerEditCancel(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
