/*
 * Each invocation creates a new string state whose starting value is "all".
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object PersonalItemsGroupState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("all")
}
