/*
 * Pops the top destination; the block body discards popBackStack's Boolean so invoke returns Unit.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class WorkQuotesBackAction(private val nav: NavHostController) :
    () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
