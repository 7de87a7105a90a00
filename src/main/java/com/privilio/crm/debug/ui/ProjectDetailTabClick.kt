package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * Selects tab t by writing it into the shared tab state.
 */
internal class ProjectDetailTabClick(
    private val t: String,
    private val tab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        tab.value = t
    }
}
