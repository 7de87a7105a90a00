/*
 * Composable destination for the WeChat entry screen. It passes the shared API client to
 * WechatEntryScreen along with three callbacks, built from the controller and login state, for
 * back, opening customer attachments and unauthorized handling.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.WechatEntryScreen

internal class WechatEntryRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Attachments receive a customer id and navigate to that customer's encoded attachments
        // route. Unauthorized calls forceLogout through WechatLogout; scope and entry are not
        // read.
        WechatEntryScreen(
            api = api,
            onBack = WechatPopBack(
                nav = nav
            ),
            onAttachments = WechatOpenAttachments(
                nav = nav
            ),
            onUnauthorized = WechatLogout(
                api = api,
                loggedIn = loggedIn
            )
        )
    }
}
