package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

private object HomeScreenTaskPage {
    suspend fun invoke(api: CrmApi): CrmApi.TaskPage {
        // Asks for a single page of ten tasks with status assigned-pending.
        return api.listTasks(status = "assigned-pending", size = 10)
    }
}
