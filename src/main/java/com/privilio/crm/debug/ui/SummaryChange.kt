/*
 * Writes each edited value into summary, keeping only its first 6000 characters.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class SummaryChange(
    private val summary: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        summary.value = value.take(6000)
    }
}
