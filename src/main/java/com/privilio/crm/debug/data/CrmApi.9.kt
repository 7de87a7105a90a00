package com.privilio.crm.debug.data

import org.json.JSONObject

class CrmApi(baseUrl: String, private val session: SessionStore) {

    /* ------------------------------ 模型 ------------------------------------- */

    data class CustomerPage(
        val items: List<Customer>, val total: Int, val page: Int, val pageSize: Int,
    )

    /**
     * Fields other than id and content default to empty strings, while communication defaults to
     * null.
     */
    data class FollowUp(
        val id: String,
        val content: String,
        val nextAction: String = "",
        val dueDate: String = "",
        val createdAt: String = "",
        val communication: JSONObject? = null,
    )

    /**
     * id may be null, so callers must handle a result without one.
     */
    data class FollowUpResult(val id: String?, val raw: JSONObject)

    data class OperatingSignal(
        val id: String,
        val priority: String,
        val title: String,
        val customerName: String,
        val reason: String,
        val source: String,
        val occurredAt: String,
    )

    data class Notice(
        val id: String,
        val taskId: String,
        val type: String,
        val title: String,
        val read: Boolean,
    )

    data class NoticePage(
        val enabled: Boolean,
        val items: List<Notice>,
        val total: Int,
        val unread: Int,
        val pageSize: Int,
    )


    /**
     * Data class equality on a ByteArray compares references, so two downloads with identical
     * bytes are not equal and hash differently.
     */
    data class DownloadedAttachment(val bytes: ByteArray, val mime: String)

}
