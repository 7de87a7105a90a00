package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.DayOfWeek
import java.time.LocalDate

// Monday of the current week.
internal fun plansScreenStartState(): MutableState<String> = mutableStateOf(
    LocalDate.now().with(DayOfWeek.MONDAY).toString()
)
