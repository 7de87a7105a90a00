/*
 * Fetches the signed-in user from the given CrmApi as a suspending call.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadCurrentUser(api: CrmApi): CrmApi.CurrentUser = api.currentUser()
