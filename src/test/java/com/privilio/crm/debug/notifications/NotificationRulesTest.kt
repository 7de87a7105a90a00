/*
 * Checks three pure rules with fixed instants: a reminder's day group, the time a snooze preset
 * moves it to, and how task events are split into baseline, posted and summed.
 */
package com.privilio.crm.debug.notifications

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the reminders and the task-event notifications rest on: Shanghai days, snooze presets, the first run and the split. */
class NotificationRulesTest {
    @Test fun personalGroupComparesShanghaiDaysDueBeforeRemind() {
        // 12:00 on May 6 in Shanghai (UTC+8): its day runs from 16:00Z on May 5 to 15:59:59Z on May 6.
        val now = Instant.parse("2024-05-06T04:00:00Z")
        // 15:59:59Z on May 5 is 23:59:59 in Shanghai, the day before, so it is overdue. 16:00Z is
        // Shanghai midnight on May 6, so it counts as today.
        assertEquals("overdue", personalGroup("2024-05-05T15:59:59Z", null, now))
        assertEquals("today", personalGroup("2024-05-05T16:00:00Z", null, now))
        assertEquals("today", personalGroup("2024-05-06T15:59:59Z", null, now))
        assertEquals("future", personalGroup("2024-05-06T16:00:00Z", null, now))
        // A future due date wins over a past remind time. A blank due falls back to the remind
        // time, May 1, which is overdue.
        assertEquals("future", personalGroup("2024-05-08T00:00:00Z", "2024-05-01T00:00:00Z", now))
        assertEquals("overdue", personalGroup(" ", "2024-05-01T00:00:00Z", now))
        assertEquals("undated", personalGroup(null, "", now))
    }

    /**
     * At 15:30Z, 1h crosses Shanghai midnight yet stays one hour. tomorrow lands exactly 24 hours
     * later, and an unknown preset throws.
     */
    @Test fun snoozeMovesTheReminderByItsPreset() {
        val now = Instant.parse("2024-05-06T15:30:00Z")
        assertEquals("2024-05-06T15:40:00Z", personalSnoozeUntil("10m", now))
        assertEquals("2024-05-06T16:30:00Z", personalSnoozeUntil("1h", now))
        assertEquals("2024-05-07T15:30:00Z", personalSnoozeUntil("tomorrow", now))
        assertThrows(IllegalArgumentException::class.java) { personalSnoozeUntil("2h", now) }
    }

    @Test fun theFirstRunKeepsAllButAssignmentsAsBaselineThenThreeArePostedAndTheRestSummed() {
        val first = linkedMapOf("e1" to "assigned", "e2" to "completed", "e3" to "assigned", "e4" to "accepted")
        // On the first run the non-assignments e2 and e4 become baseline, and both assignments are
        // posted.
        assertEquals(NotificationPlan(setOf("e2", "e4"), listOf("e1", "e3"), emptyList()), planNotifications(first, emptySet(), initialized = false))
        val later = linkedMapOf("n1" to "accepted", "e1" to "assigned", "n2" to "assigned", "n3" to "completed", "n4" to "assigned", "n5" to "assigned")
        // e1 was already seen, so it is skipped. Of the new events in map order, the first three
        // are posted and n4 and n5 are summed.
        assertEquals(NotificationPlan(emptySet(), listOf("n1", "n2", "n3"), listOf("n4", "n5")), planNotifications(later, setOf("e1"), initialized = true))
    }
}
