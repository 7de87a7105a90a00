package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.DayOfWeek
import java.time.LocalDate

// Sunday of the current week.
internal fun plansScreenEndState(): MutableState<String> = mutableStateOf(
    LocalDate.now().with(DayOfWeek.MONDAY).plusDays(6).toString()
)
