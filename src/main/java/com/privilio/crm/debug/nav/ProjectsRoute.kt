/*
 * Composable destination that lists projects. It shows WorkListScreen for the "projects" kind
 * under a fixed title. Its back, open and unauthorized callbacks are built from the shared
 * controller, API client and login state, the same ones the record detail routes use.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.WorkListScreen

internal class ProjectsRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Opening an item navigates to "work/projects/" plus its encoded id. onUnauthorized is
        // wired to ListForceLogout, which calls forceLogout; scope and entry are not read here.
        WorkListScreen(
            api = api,
            kind = "projects",
            title = "\u5ba2\u6237\u9879\u76ee",
            onBack = ListPopBack(
                nav = nav
            ),
            onOpen = ListOpenProject(
                nav = nav
            ),
            onUnauthorized = ListForceLogout(
                api = api,
                loggedIn = loggedIn
            )
        )
    }
}
