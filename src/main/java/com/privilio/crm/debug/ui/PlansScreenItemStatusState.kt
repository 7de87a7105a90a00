/*
 * Each call returns a new Compose string state for item status, preset to a fixed non-empty label.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun plansScreenItemStatusState(): MutableState<String> = mutableStateOf("未开始")
