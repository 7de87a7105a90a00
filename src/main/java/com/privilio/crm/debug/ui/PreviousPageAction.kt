/*
 * Moves the shared page state back by one each time it is invoked.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class PreviousPageAction(private val page: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        page.value = page.value - 1
    }
}
