/*
 * Refetches a plan from the API using only the given plan's id.
 */
package com.privilio.crm.debug.ui

import com.privilio.crm.debug.data.CrmApi

private suspend fun fetchPlan(api: CrmApi, plan: CrmApi.Plan): CrmApi.Plan = api.getPlan(plan.id)
