/*
 * Advances a shared page counter by one each time it is invoked.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

internal class OrderPageNext(private val orderPage: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        orderPage.value = orderPage.value + 1
    }
}
