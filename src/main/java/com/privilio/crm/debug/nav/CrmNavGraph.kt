/*
 * Builds the app's navigation graph: when invoked with a NavGraphBuilder, it registers one
 * composable destination for each route pattern. Most destinations build a route object from the
 * shared api, nav and loggedIn and invoke it with the composable's scope and its
 * NavBackStackEntry. The attachments, contact edit and follow-up destinations call their screens
 * directly instead. They read ids from the entry's arguments, pop the back stack on back or done,
 * and call forceLogout with api and loggedIn when access is unauthorized.
 */
package com.privilio.crm.debug.nav

import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.ContactEditScreen
import com.privilio.crm.debug.ui.CustomerAttachmentsScreen
import com.privilio.crm.debug.ui.FollowUpScreen

/**
 * Used where a NavGraphBuilder lambda is expected. Every route shares the same api, nav and
 * loggedIn, and only the home and more screens receive currentUser.
 */
internal class CrmNavGraph(
    private val api: CrmApi,
    private val loggedIn: MutableState<Boolean>,
    private val nav: NavHostController,
    private val currentUser: MutableState<CrmApi.CurrentUser?>,
) : (NavGraphBuilder) -> Unit {
    /**
     * Only adds destinations to the given builder; nothing is navigated here, so it has to run
     * while the NavHost graph is being built.
     */
    override fun invoke(builder: NavGraphBuilder) {
        // Passing this and it hands the route the composable's content scope and the back stack
        // entry that holds its arguments.
        builder.composable("home") {
            HomeRoute(
                api = api,
                loggedIn = loggedIn,
                nav = nav,
                currentUser = currentUser,
            ).invoke(this, it)
        }
        builder.composable("customers") {
            CustomersRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("customers/create") {
            CustomerCreateRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        // The route object is built once with the graph and reused for every entry of this route.
        // Routes built in their block build a new object each time that block composes.
        val customerDetail = CustomerDetailRoute(api = api, nav = nav, loggedIn = loggedIn)
        // Reuses the single object built above, so any state held in that object is shared by
        // every customers/{id} entry.
        builder.composable("customers/{id}") { customerDetail.invoke(this, it) }
        builder.composable("customers/{id}/edit") {
            CustomerEditRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("customers/{id}/contacts/create") {
            ContactCreateRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        // The id is read as a string from the entry's arguments; if the bundle or key is absent,
        // orEmpty passes an empty string to the screen instead of null.
        builder.composable("customers/{id}/attachments") {
            CustomerAttachmentsScreen(
                api = api,
                customerId = it.arguments?.getString("id").orEmpty(),
                onBack = {
                    nav.popBackStack()
                },
                onUnauthorized = {
                    forceLogout(api, loggedIn)
                },
            )
        }
        // Back and done both pop the back stack, so the destination above this one is what the
        // user sees after either action.
        builder.composable("contacts/{id}/edit") {
            ContactEditScreen(
                api = api,
                contactId = it.arguments?.getString("id").orEmpty(),
                onBack = {
                    nav.popBackStack()
                },
                onDone = {
                    nav.popBackStack()
                },
                onUnauthorized = {
                    forceLogout(api, loggedIn)
                },
            )
        }
        // id comes from the path and name from the query string, with its argument settings taken
        // from nameArgs; if no name is in the bundle, the screen gets an empty string.
        builder.composable("customers/{id}/followup?name={name}", arguments = nameArgs) {
            FollowUpScreen(
                api = api,
                customerId = it.arguments?.getString("id").orEmpty(),
                customerName = it.arguments?.getString("name").orEmpty(),
                onDone = {
                    nav.popBackStack()
                },
                onUnauthorized = {
                    forceLogout(api, loggedIn)
                },
            )
        }
        builder.composable("tasks") {
            TasksRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("my-tasks") {
            MyTasksRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("personal-items") {
            PersonalItemsRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("tasks/create") {
            TaskCreateRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        // Written on one line, but it behaves like the other inline routes: a new TaskDetailRoute
        // is built each time this block composes.
        builder.composable("tasks/{id}") { TaskDetailRoute(api = api, nav = nav, loggedIn = loggedIn).invoke(this, it) }
        // Quotes, cases and orders all use the same statusArgs list for their status query
        // parameter, so changing statusArgs changes all three destinations.
        builder.composable("quotes?status={status}", arguments = statusArgs) {
            QuotesRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("cases?status={status}", arguments = statusArgs) {
            CasesRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("opportunities") {
            OpportunitiesRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("inquiries") {
            InquiriesRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("plans") {
            PlansRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("analysis") {
            AnalysisRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        // Only id is declared with IdArgumentBuilder here; the fixed segments work/opportunities
        // and edit are part of the pattern itself.
        builder.composable(
            "work/opportunities/{id}/edit",
            arguments = listOf(
                navArgument("id", IdArgumentBuilder),
            ),
        ) {
            WorkOpportunityEditRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        // kind is declared with KindArgumentBuilder, the same builder that work/{kind}/{id} below
        // uses.
        builder.composable(
            "work/{kind}/create",
            arguments = listOf(
                navArgument("kind", KindArgumentBuilder),
            ),
        ) {
            WorkCreateRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        // Orders uses the same status query parameter and statusArgs as quotes and cases above.
        builder.composable("orders?status={status}", arguments = statusArgs) {
            OrdersRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        // Declares both path arguments, kind and id, so the route object reads both from the entry
        // this destination receives.
        builder.composable(
            "work/{kind}/{id}",
            arguments = listOf(
                navArgument("kind", KindArgumentBuilder),
                navArgument("id", IdArgumentBuilder),
            ),
        ) {
            WorkDetailRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("projects") {
            ProjectsRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        builder.composable("wechat-entry") {
            WechatEntryRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
        // Gets currentUser in addition to the shared api, nav and loggedIn, so both this route and
        // home read the same user state.
        builder.composable("more") {
            MoreRoute(
                nav = nav,
                api = api,
                loggedIn = loggedIn,
                currentUser = currentUser,
            ).invoke(this, it)
        }
        // The last destination in the graph. Like most others, it is built inline with only api,
        // nav and loggedIn.
        builder.composable("notifications") {
            NotificationsRoute(
                api = api,
                nav = nav,
                loggedIn = loggedIn,
            ).invoke(this, it)
        }
    }
}
