/*
 * Selects a line by writing its fixed candidate ID into the shared lineId state.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class SetLineIdAction(
    private val candidate: String,
    private val lineId: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        lineId.value = candidate
    }
}
