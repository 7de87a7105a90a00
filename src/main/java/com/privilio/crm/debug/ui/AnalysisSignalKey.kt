/*
 * Uses each operating signal's id as its lazy list item key.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal object AnalysisSignalKey : (CrmApi.OperatingSignal) -> Any {
    override fun invoke(signal: CrmApi.OperatingSignal): Any = signal.id
}
