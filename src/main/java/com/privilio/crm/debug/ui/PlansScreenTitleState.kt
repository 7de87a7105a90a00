/*
 * Each call returns a new Compose string state for the title, starting empty.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun plansScreenTitleState(): MutableState<String> = mutableStateOf("")
