package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi
import kotlinx.coroutines.CoroutineScope

// Loads the manager flag, the current signal page and the work overview in one go.
internal class AnalysisResultLoader(
    private val api: CrmApi,
    private val page: MutableState<Int>,
    private val includeSynthetic: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Triple<Boolean, CrmApi.SignalPage, CrmApi.WorkOverview> {
    /**
     * The three calls run one after another in this order. If any call throws, the exception
     * propagates and no partial triple is returned. Page and scope are read when invoked.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Triple<Boolean, CrmApi.SignalPage, CrmApi.WorkOverview> =
        Triple(
            api.currentUser().isManager(),
            api.listOperatingSignals(page.value, includeSynthetic.value),
            api.workOverview(includeSynthetic.value),
        )
}
