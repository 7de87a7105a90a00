/*
 * Each call returns a new Compose string state for an item's due value, starting empty.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun plansScreenItemDueState(): MutableState<String> = mutableStateOf("")
