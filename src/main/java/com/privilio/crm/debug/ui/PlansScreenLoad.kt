/*
 * Loads the current user and then the plan list page named by page, each on the IO dispatcher, and
 * writes both results into the shared states.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlansScreenLoad(
    private val api: CrmApi,
    private val user: MutableState<CrmApi.CurrentUser?>,
    private val page: MutableState<Int>,
    private val result: MutableState<CrmApi.PlanPage?>,
) {
    suspend fun load() {
        user.value = withContext(Dispatchers.IO) { loadCurrentUser(api) }
        result.value = withContext(Dispatchers.IO) { api.listPlans(page.value) }
    }
}
