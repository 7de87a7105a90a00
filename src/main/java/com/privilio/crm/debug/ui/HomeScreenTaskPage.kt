package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

internal object HomeScreenTaskPage {
    suspend fun invoke(api: CrmApi): CrmApi.TaskPage {
        // Asks for a single page of ten tasks in the assigned-pending view.
        return api.listTasks(view = "assigned-pending", pageSize = 10)
    }
}
