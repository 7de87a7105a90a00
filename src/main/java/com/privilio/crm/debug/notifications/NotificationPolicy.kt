/*
 * Decides which event keys become a silent baseline and which are announced, either one by one or
 * in a summary.
 */
package com.privilio.crm.debug.notifications

fun migrationBaseline(
    enabled: Boolean,
    initialized: Boolean,
    unified: Boolean,
    keys: Set<String>,
) = if (enabled && initialized && !unified) keys else emptySet()

fun planNotifications(
    events: Map<String, String>,
    seen: Set<String>,
    initialized: Boolean,
): NotificationPlan {
    // Before initialization, existing non-"assigned" events become the baseline and are not announced.
    val backfill = if (initialized) {
        emptySet()
    } else {
        events.filterValues { it != "assigned" }.keys.toSet()
    }
    // The order follows the iteration order of the events map.
    val fresh = events.keys.filterNot { it in seen || it in backfill }
    return NotificationPlan(
        baseline = backfill,
        individual = fresh.take(3),
        summary = fresh.drop(3),
    )
}
