/*
 * Composable destination for a single business record, reading the kind and id arguments from the
 * back stack entry. A "projects" kind is shown by ProjectDetailScreen. Any other kind, including
 * an empty one, goes to WorkDetailScreen with a title chosen by kind. Both branches share back,
 * logout and open-project callbacks built from the same controller, API client and login state.
 */
package com.privilio.crm.debug.nav

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.ProjectDetailScreen
import com.privilio.crm.debug.ui.WorkDetailScreen

internal class WorkDetailRoute(
    private val api: CrmApi,
    private val nav: NavHostController,
    private val loggedIn: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing bundle or a missing argument becomes an empty string. A route without a kind
        // therefore falls through to the generic screen with the fallback title.
        val kind = entry.arguments?.getString("kind").orEmpty()
        val id = entry.arguments?.getString("id").orEmpty()
        // Screen title for the generic work detail screen, chosen by collection kind
        val title =
            when (kind) {
                "orders" -> "\u8ba2\u5355\u8be6\u60c5"
                "quotes" -> "\u62a5\u4ef7\u8be6\u60c5"
                "cases" -> "\u552e\u540e\u8be6\u60c5"
                else -> "\u4e1a\u52a1\u8be6\u60c5"
            }
        // The title computed above is passed only in the other branch. For example, kind
        // "projects" with id "p1" loads ProjectDetailScreen for "p1".
        if (kind == "projects") {
            ProjectDetailScreen(
                api = api,
                projectId = id,
                onBack = ListPopBack(
                    nav = nav
                ),
                onOpenProject = ListOpenProject(
                    nav = nav
                ),
                onForceLogout = ListForceLogout(
                    api = api,
                    loggedIn = loggedIn
                )
            )
        } else {
            // Here kind is passed as the collection, so "quotes" gets the quotes title. The edit
            // callback encodes the captured id, so "x y" opens "work/opportunities/x%20y/edit".
            WorkDetailScreen(
                api = api,
                collection = kind,
                id = id,
                title = title,
                onBack = ListPopBack(
                    nav = nav
                ),
                onForceLogout = ListForceLogout(
                    api = api,
                    loggedIn = loggedIn
                ),
                onOpenProject = ListOpenProject(
                    nav = nav
                ),
                // Only an opportunity is edited, on its own route.
                onEditOpportunity = {
                    nav.navigate("work/opportunities/" + Uri.encode(id) + "/edit")
                }
            )
        }
    }
}
