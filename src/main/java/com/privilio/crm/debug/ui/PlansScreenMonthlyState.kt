/*
 * Each call returns a new Compose Boolean state for the monthly flag, starting false.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun plansScreenMonthlyState(): MutableState<Boolean> = mutableStateOf(false)
