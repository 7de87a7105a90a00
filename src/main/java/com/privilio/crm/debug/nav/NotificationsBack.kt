/*
 * Pops the current back stack entry when invoked as a no-argument function.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

/** 返回上一层（弹出当前 back stack entry）。 */
class NotificationsBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
