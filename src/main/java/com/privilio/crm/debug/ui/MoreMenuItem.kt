/*
 * Menu entry with title, subtitle and a click callback that data-class equality and copy also
 * include.
 */
package com.privilio.crm.debug.ui

data class MoreMenuItem(
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit,
)
