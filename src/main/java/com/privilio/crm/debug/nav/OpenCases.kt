/*
 * Navigates to the route that Routes.cases builds when given null.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class OpenCases(
    private val nav: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        nav.navigate(Routes.cases(null))
    }
}
