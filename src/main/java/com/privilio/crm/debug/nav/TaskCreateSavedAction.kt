package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class TaskCreateSavedAction(
    private val nav: NavHostController,
) : (String) -> Unit {

    override fun invoke(id: String) {
        // Replaces the create screen on the back stack with the opened task.
        nav.navigate("tasks/$id") {
            // inclusive also pops the create screen itself, not only the entries above it.
            popUpTo("tasks/create") { inclusive = true }
            // Avoids stacking a duplicate when that task is already on top.
            launchSingleTop = true
        }
    }
}
