/*
 * Defines three related-record tabs, each pairing a display label with a lowercase kind string.
 */
package com.privilio.crm.debug.ui

internal enum class RelatedTab(val label: String, val kind: String) { Quotes("报价", "quotes"), Cases("售后", "cases"), Orders("订单", "orders") }
