/*
 * Fetches one page of a project's tasks, reading the page number from listPage when called.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

internal suspend fun loadProjectTasks(api: CrmApi, id: String, listPage: MutableState<Int>): CrmApi.WorkPage =
    api.listProjectTasks(id, listPage.value)
