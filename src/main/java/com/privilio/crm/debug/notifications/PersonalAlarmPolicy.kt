/*
 * Pure helpers for personal reminders. They sort a reminder into a calendar-day group in
 * Asia/Shanghai, compute snooze times, and decide delivery, cancellation and whether a snapshot is
 * accepted.
 */
package com.privilio.crm.debug.notifications

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun personalGroup(due: String?, remind: String?, now: Instant): String {
    // Due takes priority over remind, and blank text counts as missing. Instant.parse throws on
    // text that is not ISO-8601.
    val instant = due?.takeIf { it.isNotBlank() } ?: remind?.takeIf { it.isNotBlank() } ?: return "undated"
    val zone = ZoneId.of("Asia/Shanghai")
    val day: LocalDate = Instant.parse(instant).atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    return when {
        day.isBefore(today) -> "overdue"
        day.isAfter(today) -> "future"
        else -> "today"
    }
}

fun personalSnoozeUntil(option: String, now: Instant): String = when (option) {
    "10m" -> now.plusSeconds(10 * 60).toString()
    "1h" -> now.plusSeconds(60 * 60).toString()
    "tomorrow" -> now.atZone(ZoneId.of("Asia/Shanghai"))
        .plusDays(1)
        .toInstant().toString()
    else -> throw IllegalArgumentException("Unknown snooze")
}

fun shouldDeliverPersonal(key: String, seen: Set<String>, at: Long, now: Long) =
    key !in seen && at <= now

/**
 * For the same account, only keys missing from next are cancelled; for a different account, every
 * old key is cancelled.
 */
fun personalCancelledKeys(old: Set<String>, next: Set<String>, sameAccount: Boolean) =
    if (sameAccount) old - next else old

/**
 * A snapshot whose started value differs from current is rejected.
 */
fun personalSnapshotAccepted(loggedIn: Boolean, sameServer: Boolean, started: Long, current: Long) =
    loggedIn && sameServer && started == current
