package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * Selects tab label by writing it into the shared tab state.
 */
internal class ProjectDetailTabClick(
    private val label: String,
    private val tab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        tab.value = label
    }
}
