/*
 * Fetches the customers matching the current query on the IO dispatcher and publishes the list and
 * a status message into Compose state. It calls onUnauthorized when the API answers 401, and it
 * clears the busy flag on every exit path.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.ApiException
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadCustomers(
    onUnauthorized: () -> Unit,
    api: CrmApi,
    queryState: MutableState<String>,
    customersState: MutableState<List<CrmApi.Customer>>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        // Only the network call moves to the IO dispatcher. The state writes after it run back in
        // the caller's context.
        val customers = withContext(Dispatchers.IO) {
            api.listCustomers(queryState.value)
        }
        customersState.value = customers
        messageState.value =
            if (customersState.value.isEmpty()) {
                "未找到可访问客户"
            } else {
                "请选择客户"
            }
    } catch (error: Exception) {
        // A 401 ApiException calls onUnauthorized before the message is set. Other failures only
        // set the message, which is blank when the exception has none.
        if (error is ApiException && error.code == 401) {
            onUnauthorized()
        }
        messageState.value = error.message ?: ""
    } finally {
        // This runs in finally, so busy clears on success, failure or cancellation.
        busyState.value = false
    }
}
