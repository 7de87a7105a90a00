/*
 * Stores the service time string as typed. No format or range check happens here.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class ServiceTimeChangeHandler(
    private val serviceTime: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        serviceTime.value = value
    }
}
