/*
 * Navigates to the fixed route work/cases/create whenever invoked, passing no arguments.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class WorkCasesCreateAction(private val nav: NavHostController) :
    () -> Unit {
    override fun invoke() = nav.navigate("work/cases/create")
}
