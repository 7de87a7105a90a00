/*
 * Packages one customer's detail load as a plain () -> Unit callback: each invoke hands the stored
 * scope, unauthorized handler, loading, error and detail state holders, API and customer id to
 * loadDetail.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

internal class LoadDetailAction(
    private val scope: CoroutineScope,
    private val onUnauthorized: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: CrmApi,
    private val customerId: String,
    private val detail: MutableState<CrmApi.CustomerDetail?>,
) : () -> Unit {
    override fun invoke() {
        loadDetail(scope, onUnauthorized, loading, error, api, customerId, detail)
    }
}
