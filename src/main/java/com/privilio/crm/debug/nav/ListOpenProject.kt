/*
 * Opens a project detail route. Uri.encode keeps the id as one path segment, so "a/b" becomes
 * "work/projects/a%2Fb".
 */
package com.privilio.crm.debug.nav

import android.net.Uri

import androidx.navigation.NavHostController

internal class ListOpenProject(
    private val nav: NavHostController
) : Function1<String, Unit> {
    override fun invoke(
        id: String
    ) {
        nav.navigate("work/projects/" + Uri.encode(id))
    }
}
