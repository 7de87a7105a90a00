package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

/**
 * Back callback for the business-record screens. It pops one back stack entry.
 */
internal class ListPopBack(
    private val nav: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        nav.popBackStack()
    }
}
