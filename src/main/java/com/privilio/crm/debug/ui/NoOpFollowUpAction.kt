/*
 * Holds an empty lambda for callers that need a do-nothing follow-up action.
 */
package com.privilio.crm.debug.ui

val noOpFollowUpAction = {}
