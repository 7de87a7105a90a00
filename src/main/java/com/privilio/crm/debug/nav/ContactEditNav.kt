/*
 * Callback that navigates to the edit route of the contact id it receives, for example
 * contacts/42/edit.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavHostController

internal class ContactEditNav(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(contactId: String) = nav.navigate("contacts/$contactId/edit")
}
