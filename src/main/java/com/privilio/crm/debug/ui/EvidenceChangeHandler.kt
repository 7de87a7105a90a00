/*
 * Stores evidence text capped at 500 characters. take keeps the first 500, so longer pasted text
 * is cut rather than rejected.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class EvidenceChangeHandler(
    private val evidence: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        evidence.value = value.take(500)
    }
}
