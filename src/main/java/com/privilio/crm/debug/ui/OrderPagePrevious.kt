/*
 * Steps a shared page counter back by one on each call, so 3 becomes 2.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class OrderPagePrevious(private val orderPage: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        orderPage.value = orderPage.value - 1
    }
}
