package com.privilio.crm.debug.data

/**
 * Optional text fields here default to an empty string rather than null, so callers should check
 * for blank values, not null.
 */
object CrmApi {
    /** 客户基本资料。 */
    data class Customer(
        val id: String,
        val name: String,
        val code: String = "",
        val shortName: String = "",
        val contact: String = "",
        val phone: String = "",
        val officePhone: String = "",
        val mobile: String = "",
        val email: String = "",
        val region: String = "",
        val address: String = "",
        val industry: String = "",
        val customerType: String = "",
        val level: String = "",
        val status: String = "",
        val ownerId: String = "",
        val ownerName: String = "",
        val source: String = "",
        val poolState: String = "",
    )

    /**
     * Wraps a Customer with notes and related lists. version is null when no value is given, and
     * the lists default to empty, so a missing list and an empty one look the same.
     */
    data class CustomerDetail(
        val customer: Customer,
        val crmNotes: String = "",
        val crmNotesRich: String = "",
        val version: Int? = null,
        val contacts: List<Contact> = emptyList(),
        val recentFollowUps: List<FollowUp> = emptyList(),
    )

    /** 客户档案附件元数据 */
    data class CustomerAttachment(
        val id: String,
        val category: String,
        val filename: String,
        val mime: String,
        val size: Long,
        val createdAt: String = "",
        val uploaderName: String = "",
    )

}
