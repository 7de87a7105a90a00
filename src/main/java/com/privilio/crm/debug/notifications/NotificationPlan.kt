package com.privilio.crm.debug.notifications

/**
 * Output of planNotifications: keys to baseline, announce singly, or summarise.
 */
data class NotificationPlan(
    val baseline: Set<String>,
    val individual: List<String>,
    val summary: List<String>,
)
