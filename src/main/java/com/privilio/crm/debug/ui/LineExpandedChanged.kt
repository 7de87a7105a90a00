/*
 * Callback that copies each expanded value it receives into the line menu's shared open flag.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class LineExpandedChanged(private val lineExpanded: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        lineExpanded.value = expanded
    }
}
