/*
 * Copies every edited region string, unchanged, into the shared Compose state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class RegionChangeHandler(
    private val regionState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        regionState.value = value
    }
}
