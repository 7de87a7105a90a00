package com.privilio.crm.debug.data

// Data holders for plans, plan items, sessions, signal pages and status counts.
object CrmApi {

    data class Session(
        val accessToken: String,
        val refreshToken: String,
        val userName: String,
        val userRole: String,
    )

    /**
     * Plan holds its items inline, and its dates are plain strings, so nothing here checks their
     * format or that periodStart comes before periodEnd.
     */
    data class Plan(
        val id: String,
        val ownerId: String,
        val title: String,
        val periodType: String,
        val periodStart: String,
        val periodEnd: String,
        val status: String,
        val ownerName: String,
        val customerName: String,
        val summary: String,
        val nextFocus: String,
        val version: Int,
        val items: List<PlanItem>,
    )

    data class PlanItem(
        val id: String,
        val title: String,
        val status: String,
        val dueDate: String,
        val result: String,
    )

    /**
     * total is stored apart from items, so items.size need not equal it.
     */
    data class PlanPage(
        val items: List<Plan>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
    )

    data class SignalPage(
        val items: List<OperatingSignal>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
    )

    data class StatusCount(
        val status: String,
        val count: Int,
    )

}
