package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

/**
 * Steps back one page. No lower bound is enforced here.
 */
private class PreviousPageAction(private val page: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        page.value = page.value - 1
    }
}
