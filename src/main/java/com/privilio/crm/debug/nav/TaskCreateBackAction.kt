package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

/** Back callback for the task create screen. It pops the create screen. */
internal class TaskCreateBackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
