/*
 * Each call returns a new Compose string state for focus, starting empty.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun plansScreenFocusState(): MutableState<String> = mutableStateOf("")
