/*
 * Immutable holder of assignee IDs, optional due date, customer query and date warning, plus an
 * assignee-exactness flag and hint.
 */
package com.privilio.crm.debug.ui

data class VoiceTaskFields(
    val assigneeIds: List<String>,
    val dueDate: String?,
    val customerQuery: String?,
    val dateWarning: String?,
    val assigneeExact: Boolean = true,
    val assigneeHint: String? = null,
)
