/*
 * Wraps the API's current-user call as a suspend function of a coroutine scope and returns its
 * result unchanged.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal class TaskCreateScreenUserLoader(
    private val api: CrmApi,
) : suspend (CoroutineScope) -> CrmApi.CurrentUser {
    override suspend fun invoke(scope: CoroutineScope): CrmApi.CurrentUser = api.currentUser()
}
