package com.privilio.crm.debug.ui

/**
 * Single shared no-op for callers that require a () -> Unit.
 */
internal object AnalysisEmptyAction : () -> Unit {
    // Intentionally does nothing.
    override fun invoke() {
    }
}
