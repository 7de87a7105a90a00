/*
 * Back callback for the WeChat entry screen; each invocation pops one back stack entry.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class WechatPopBack(
    private val nav: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        nav.popBackStack()
    }
}
