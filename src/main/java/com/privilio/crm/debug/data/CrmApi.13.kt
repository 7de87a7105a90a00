package com.privilio.crm.debug.data

import org.json.JSONObject

class CrmApi(private val config: CrmConfig) {
    /**
     * Reassigning this field changes only this instance's token. The value held in config is left
     * as it was.
     */
    private var accessToken = config.accessToken

    /**
     * Construction throws IllegalArgumentException when serverUrl is null. All trailing slashes
     * are stripped, so "host//" becomes "host".
     */
    val baseUrl: String = requireNotNull(config.serverUrl).trimEnd('/')

    data class TaskPage(
        val items: List<Task>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
    )

    data class UploadProgress(val filename: String, val sent: Long, val total: Long)

    data class WorkItem(
        val id: String,
        val title: String,
        val status: String,
        val customerName: String = "",
        val ownerName: String = "",
        val assigneeName: String = "",
        val revision: Int? = null,
        val description: String = "",
        val dueDate: String = "",
        val validUntil: String = "",
        val promisedDate: String = "",
        val totalCents: Long? = null,
        val createdAt: String = "",
        val kind: String = "",
    )

    data class WorkAttachment(
        val id: String,
        val category: String,
        val filename: String,
        val mime: String,
        val size: Long,
    )

    data class WorkDetail(
        val record: WorkItem,
        val raw: JSONObject,
        val attachments: List<WorkAttachment>,
        val history: List<TaskHistoryEvent>,
        val related: List<WorkItem>,
    )

}
