package com.privilio.crm.debug.data

class CrmApi {

    // Work overview and paged work result types, and a status-count helper.
    data class WorkOverview(
        val summary: Map<String, List<StatusCount>>,
        val totals: Map<String, Long>,
        val overdueTasks: Int,
        val erpMessage: String,
    ) {
        /**
         * An unknown kind counts as zero, and repeated entries for one status are added together.
         */
        fun countStatus(kind: String, status: String): Int = summary[kind].orEmpty().filter { it.status == status }.sumOf { it.count }
    }

    data class WorkPage(val items: List<WorkItem>, val total: Int, val page: Int, val pageSize: Int)
}
