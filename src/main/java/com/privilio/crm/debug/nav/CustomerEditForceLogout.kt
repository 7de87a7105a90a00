/*
 * Logout callback for the customer edit screen that passes the API and shared login state to
 * forceLogout.
 */
package com.privilio.crm.debug.nav

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

internal class CustomerEditForceLogout(private val api: CrmApi, private val loggedIn: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = forceLogout(api, loggedIn)
}
