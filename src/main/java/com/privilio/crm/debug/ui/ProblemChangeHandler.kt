/*
 * Stores problem text capped at 2,000 characters. For example, a 2,500-character paste keeps the
 * first 2,000.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class ProblemChangeHandler(
    private val problem: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        problem.value = value.take(2_000)
    }
}
