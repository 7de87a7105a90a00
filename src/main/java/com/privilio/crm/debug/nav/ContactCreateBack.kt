/*
 * Passed as onDone to the contact create screen, so a finished create pops back to the previous
 * destination.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

// -- ContactCreateScreen callbacks ----------------------------------------

internal class ContactCreateBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
