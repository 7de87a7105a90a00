/*
 * Opens a customer's attachments route. The id is encoded, so "a b" yields
 * "customers/a%20b/attachments".
 */
package com.privilio.crm.debug.nav

import android.net.Uri

import androidx.navigation.NavHostController

internal class WechatOpenAttachments(
    private val nav: NavHostController
) : Function1<String, Unit> {
    override fun invoke(
        id: String
    ) {
        nav.navigate("customers/" + Uri.encode(id) + "/attachments")
    }
}
