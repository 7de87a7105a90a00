package com.privilio.crm.debug.nav

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

/** Logout callback for the task create screen. It hands off entirely to forceLogout. */
internal class TaskCreateForceLogoutAction(
    private val api: CrmApi,
    private val loggedIn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = forceLogout(api, loggedIn)
}
