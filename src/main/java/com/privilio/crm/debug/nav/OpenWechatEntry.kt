/*
 * Navigates to the fixed "wechat-entry" route; the callback holds no other state.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class OpenWechatEntry(
    private val nav: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        nav.navigate("wechat-entry")
    }
}
