/*
 * Handles a switch between monthly and weekly periods by storing the flag and rewriting start and
 * end as ISO dates.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import java.time.DayOfWeek
import java.time.LocalDate

internal class PlansScreenMonthlyChanged(
    private val monthly: MutableState<Boolean>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        monthly.value = value
        // Reset the period to the current month or the current Monday-to-Sunday week
        val today = LocalDate.now()
        val s = if (value) today.withDayOfMonth(1) else today.with(DayOfWeek.MONDAY)
        start.value = s.toString()
        // lengthOfMonth gives 28 to 31, so a 30-day month ends on day 30; a weekly end is Monday
        // plus 6 days.
        end.value = if (value) s.withDayOfMonth(s.lengthOfMonth()).toString() else s.plusDays(6).toString()
    }
}
