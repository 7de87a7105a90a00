/*
 * Holds navigation route strings: templates with {placeholders} that name each destination's
 * arguments, and builder functions that fill them in. Query values pass through Uri.encode, so
 * spaces or ampersands in a name or status stay inside their argument.
 */
package com.privilio.crm.debug.nav

import android.net.Uri

internal object Routes {
    const val Login = "login"
    const val Home = "home"
    const val Analysis = "analysis"
    const val More = "more"
    const val WECHAT_INPUT = "wechat-entry"
    const val TaskDetail = "tasks/{id}"
    const val TaskCreate = "tasks/create"
    const val Tasks = "tasks"
    const val BusinessCreate = "work/{kind}/create"
    const val Inquiries = "inquiries"
    const val Plans = "plans"
    const val Quotes = "quotes?status={status}"
    const val Opportunities = "opportunities"
    const val Orders = "orders?status={status}"
    const val Cases = "cases?status={status}"
    const val Customers = "customers"
    const val CustomerCreate = "customers/create"
    const val CustomerDetail = "customers/{id}"
    const val CustomerEdit = "customers/{id}/edit"
    const val CustomerContactCreate = "customers/{id}/contacts/create"
    const val ContactEdit = "contacts/{id}/edit"
    const val CustomerAttachments = "customers/{id}/attachments"
    /**
     * The followUp builder below must keep this same path and query shape, or the strings it
     * builds no longer fit the template.
     */
    const val FollowUp = "customers/{id}/followup?name={name}"

    fun followUp(id: String, name: String) = "customers/$id/followup?name=${Uri.encode(name)}"
    /**
     * A null or blank status gives an empty query value; for example, quotes() returns
     * "quotes?status=". The cases and orders builders follow the same rule.
     */
    fun quotes(status: String? = null) =
        "quotes?status=${if (status.isNullOrBlank()) "" else Uri.encode(status)}"

    fun cases(status: String? = null) =
        "cases?status=${if (status.isNullOrBlank()) "" else Uri.encode(status)}"

    fun orders(status: String? = null) =
        "orders?status=${if (status.isNullOrBlank()) "" else Uri.encode(status)}"
}
