/*
 * Navigates to the route that Routes.orders builds when given null.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class OpenOrders(
    private val nav: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        nav.navigate(Routes.orders(null))
    }
}
