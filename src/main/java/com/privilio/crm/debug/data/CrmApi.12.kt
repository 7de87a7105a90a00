package com.privilio.crm.debug.data

object CrmApi {
    /**
     * Timestamps are held as unparsed strings.
     */
    data class TaskHistoryEvent(val id: String, val action: String, val createdAt: String, val actorName: String)

    /**
     * Every field but id, title and status has a default; absent text reads as an empty string,
     * while an absent revision stays null.
     */
    data class TaskDetail(
        val id: String,
        val title: String,
        val status: String,
        val dueDate: String = "",
        val customerName: String = "",
        val ownerName: String = "",
        val assigneeName: String = "",
        val ownerId: String = "",
        val assignedTo: String = "",
        val problem: String = "",
        val nextAction: String = "",
        val result: String = "",
        val acceptedAt: String = "",
        val acceptedByName: String = "",
        val completionNoticeAt: String = "",
        val completionNoticeReadAt: String = "",
        val acceptanceNoticeReadAt: String = "",
        val attachments: List<TaskAttachment> = emptyList(),
        val history: List<TaskHistoryEvent> = emptyList(),
        val revision: Int? = null,
        val acceptanceRequired: Boolean = false,
        val acceptanceCriteria: String = "",
        val submissionResult: String = "",
        val reports: List<String> = emptyList()
    )

}
