package com.privilio.crm.debug.nav

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

/**
 * Logout callback for the business-record screens, using the shared forceLogout helper.
 */
internal class ListForceLogout(
    private val api: CrmApi,
    private val loggedIn: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        forceLogout(api, loggedIn)
    }
}
