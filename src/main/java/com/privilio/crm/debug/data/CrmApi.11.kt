package com.privilio.crm.debug.data

object CrmApi {

    /**
     * Every field after status has a default, so id, title and status alone build a Task; revision
     * stays null unless set.
     */
    data class Task(
        val id: String,
        val title: String,
        val status: String,
        val dueDate: String = "",
        val revision: Int? = null,
        val customerName: String = "",
        val ownerName: String = "",
        val assigneeName: String = "",
        val ownerId: String = "",
        val assignedTo: String = "",
        val result: String = "",
        val acceptedAt: String = "",
        val completionNoticeAt: String = "",
        val eventId: String = "",
        val eventAction: String = "",
    )

    /**
     * Only createdAt and uploaderName may be omitted; they default to empty strings.
     */
    data class TaskAttachment(
        val id: String,
        val category: String,
        val filename: String,
        val mime: String,
        val size: Long,
        val createdAt: String = "",
        val uploaderName: String = "",
    )

}
