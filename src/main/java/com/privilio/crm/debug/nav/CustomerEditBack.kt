/*
 * Called when a customer edit is saved; it pops the back stack to return to the previous screen.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

// -- CustomerEditScreen callbacks -----------------------------------------

internal class CustomerEditBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
