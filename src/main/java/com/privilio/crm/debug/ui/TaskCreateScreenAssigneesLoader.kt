/*
 * Wraps the CRM API's assignable-user listing as a suspend function of a coroutine scope and
 * returns the API's list unchanged.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

internal class TaskCreateScreenAssigneesLoader(
    private val api: CrmApi,
) : suspend (CoroutineScope) -> List<CrmApi.AssignableUser> {
    override suspend fun invoke(scope: CoroutineScope): List<CrmApi.AssignableUser> = api.listAssignableUsers()
}
