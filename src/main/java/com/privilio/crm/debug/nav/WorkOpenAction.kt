package com.privilio.crm.debug.nav

import android.net.Uri

import androidx.navigation.NavHostController

/**
 * Opens a project that a business record's detail lists among its related records. id is the
 * record whose detail asks.
 */
internal class WorkOpenAction(
    private val nav: NavHostController,
    @Suppress("UNUSED_PARAMETER") id: String,
) : (String) -> Unit {
    override fun invoke(projectId: String) {
        nav.navigate("work/projects/" + Uri.encode(projectId))
    }
}
