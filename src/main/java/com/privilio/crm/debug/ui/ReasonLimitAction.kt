/*
 * Stores the reason text but keeps only its first 500 characters; longer input is cut short, not
 * rejected.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class ReasonLimitAction(private val reason: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { setReason(reason, value.take(500)) }
}
