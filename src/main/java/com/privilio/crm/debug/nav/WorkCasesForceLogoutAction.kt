/*
 * Wraps the package-level forceLogout call so the cases screen can receive it as a plain callback.
 */
package com.privilio.crm.debug.nav

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

internal class WorkCasesForceLogoutAction(
    private val api: CrmApi,
    private val loggedIn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = forceLogout(api, loggedIn)
}
