/*
 * Renders a customer's contacts section: an add button on top, then either an empty-state hint or
 * a spaced column of tappable contact cards. ContactsContent implements a composable function
 * type, so an instance can fill any slot that takes a @Composable () -> Unit. Its constructor
 * fixes the callbacks and the detail it draws, and each card reports its contact's id back through
 * onEditContact.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.CrmApi

/**
 * All properties are read-only, so showing a changed detail takes a newly constructed instance.
 */
internal class ContactsContent(
    private val onAddContact: () -> Unit,
    private val detail: CrmApi.CustomerDetail,
    private val onEditContact: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        /** 内容：新增按钮 + 联系人列表，空态提示 */
        OutlinedButton(onClick = onAddContact, modifier = Modifier.fillMaxWidth()) {
            Text("新增")
        }
        if (detail.contacts.isEmpty()) {
            Text(
                text = "暂无联系人",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (c in detail.contacts) {
                    // The lambda captures this iteration's c, so each card passes its own contact
                    // id.
                    ContactRow(c, { onEditContact(c.id) })
                }
            }
        }
    }
}

/** One contact: name, then job title, department, phone and email where given; a tap opens it. */
@Composable
private fun ContactRow(contact: CrmApi.Contact, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(contact.name, fontWeight = FontWeight.SemiBold)
            // Blank parts are dropped before joining; e.g. title "Sales", department "", phone
            // "123" and email " " give "Sales · 123".
            val sub = listOf(contact.title, contact.department, contact.phone, contact.email).filter { it.isNotBlank() }.joinToString(" · ")
            // With all four parts blank, the card shows the name alone.
            if (sub.isNotBlank()) Text(sub, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
