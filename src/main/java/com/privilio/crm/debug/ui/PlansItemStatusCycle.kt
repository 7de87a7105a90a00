/*
 * Moves the item status to the next of five fixed values, wrapping at the end; an unknown value
 * (index -1) goes to the first.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

private class PlansItemStatusCycle(private val itemStatus: MutableState<String>) : () -> Unit {
    override fun invoke() {
        val order = listOf("未开始", "进行中", "已完成", "受阻", "已取消")
        itemStatus.value = order[(order.indexOf(itemStatus.value) + 1) % order.size]
    }
}
