/*
 * Moves the shared page state forward by one each time it is invoked.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class NextPageAction(private val page: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        page.value = page.value + 1
    }
}
