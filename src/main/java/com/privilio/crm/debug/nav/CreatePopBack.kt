/*
 * Back callback for the create screen; each invocation pops one back stack entry.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class CreatePopBack(
    private val nav: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        nav.popBackStack()
    }
}
