/*
 * Creates a communication-only follow-up for the customer, then reads the follow-up list back and
 * throws IllegalArgumentException unless some entry passes matchesFollowUp.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState

import com.privilio.crm.debug.data.CrmApi

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun submitFollowUp(
    api: CrmApi,
    chosen: CrmApi.Customer,
    text: String,
    communication: JSONObject?,
    keyState: MutableState<String>,
    scope: CoroutineScope,
    stamp: String,
    uploadedIdsState: MutableState<List<String>>
) {
    api.createFollowUp(chosen.id, text, "", "", keyState.value, communicationOnly = true, communication = communication)
    val followUps = api.listFollowUps(chosen.id)
    // One matching follow-up is enough, and an empty list fails the check.
    val matches = followUps.any { it.matchesFollowUp(text, scope, stamp, uploadedIdsState) }
    require(matches) { "提交后回读未确认，请重试；草稿保留" }
}
