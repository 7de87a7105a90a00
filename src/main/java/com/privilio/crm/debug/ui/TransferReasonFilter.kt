package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class TransferReasonFilter(
    private val transferReason: MutableState<String>,
) : (String) -> Unit {
    // Edits that would exceed 300 characters are ignored.
    override fun invoke(value: String) {
        // An over-long value is dropped whole, not truncated to fit.
        if (value.length <= 300) transferReason.value = value
    }
}
