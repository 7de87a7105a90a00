package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.HomeScreen

/**
 * Builds the home route's content from the shared api, login flag and nav controller.
 */
internal class HomeEntry(
    private val api: CrmApi,
    private val loggedIn: MutableState<Boolean>,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        val api = api
        val loggedIn = loggedIn
        val nav = nav
        // Only the logout and user-type actions receive the api and login flag. Every other action
        // gets just the nav controller.
        HomeScreen(
            api = api,
            crmSlide = "",
            onLogout = homeScreenAction1(api, loggedIn),
            onOpenSettings = homeScreenAction2(nav),
            onOpenAbout = homeScreenAction3(nav),
            onOpenHijriCalendar = homeScreenAction4(nav),
            onOpenPrayerTimes = homeScreenAction5(nav),
            onOpenTasks = homeScreenAction6(nav),
            onOpenTasksCreate = homeScreenAction7(nav),
            onOpenPersonalItems = homeScreenAction8(nav),
            onChangeUserType = homeScreenAction9(api, loggedIn),
        )
    }
}
