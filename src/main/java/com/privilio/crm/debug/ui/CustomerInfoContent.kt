/*
 * Renders the read-only summary of one customer: each non-blank profile field as a labelled line,
 * the notes as plain text with any note images beneath, an optional version line, then an action
 * row. The notes text comes from richNotesText, which strips markup from the rich notes, and falls
 * back to the plain notes. Reading noteImages.value during composition means replacing that
 * state's list redraws the images. Editing is delegated to onEdit, and navigation hands the
 * address to a map app through context.
 */
package com.privilio.crm.debug.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.privilio.crm.debug.data.CrmApi

internal class CustomerInfoContent(
    private val customer: CrmApi.Customer,
    private val detail: CrmApi.CustomerDetail,
    private val noteImages: MutableState<List<Bitmap>>,
    private val onEdit: () -> Unit,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        /** 内容：主联系人、手机、邮箱、地区、地址、行业、类型、状态 */
        /** 只展示非空字段，逐行 Text */
        val fields = listOf(
            "主联系人" to customer.contact,
            "手机" to customer.mobile,
            "邮箱" to customer.email,
            "地区" to customer.region,
            "地址" to customer.address,
            "行业" to customer.industry,
            "客户类型" to customer.customerType,
            "合作状态" to customer.status,
        ).filter { it.second.isNotBlank() }
        // List order sets display order; e.g. with only mobile "555" and status "active" set, two
        // lines appear: "手机：555" then "合作状态：active".
        for ((label, value) in fields) {
            Text(
                text = "$label：$value",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        /** crm_notes_rich 去掉标签后作为纯文本展示，为空时回退 crm_notes；有备注时下方附备注图片（纯只读） */
        var displayText = richNotesText(detail.crmNotesRich)
        // Rich notes holding only images or tags count as blank and fall back to crmNotes.
        if (displayText.isBlank()) displayText = detail.crmNotes
        // The placeholder appears only when both the stripped rich notes and crmNotes are blank.
        if (displayText.isBlank() && detail.crmNotes.isBlank()) {
            Text(
                text = "暂无备注",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Text(
                text = displayText,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The images sit inside the non-empty branch, so when there is no note text none of
            // them is drawn, even if the list holds some.
            for (bitmap in noteImages.value) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "备注图片",
                    modifier = Modifier
                        .fillMaxWidth(),
                )
            }
        }

        // The spacer and the version label are emitted only when version is non-null.
        detail.version?.let { version ->
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "版本 $version",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onEdit) {
                Text("编辑")
            }
            // The navigation button appears only when there is an address to search for.
            if (customer.address.isNotBlank()) {
                // The address is URL-encoded into a geo query around 0,0. runCatching drops any
                // failure from startActivity, such as no app handling the intent, so the tap then
                // does nothing.
                OutlinedButton(onClick = {
                    val geoUri = Uri.parse("geo:0,0?q=${Uri.encode(customer.address)}")
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, geoUri)) }
                }) {
                    Text("导航")
                }
            }
        }
    }
}

/** crm_notes_rich as plain text, the reverse of the edit screen's encoding. */
internal fun richNotesText(rich: String): String = rich
    .replace(Regex("<img[^>]+>", RegexOption.IGNORE_CASE), "")
    .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
    .replace(Regex("<[^>]+>"), "")
    // Tags are stripped in order: <img> is dropped, and <br> becomes a newline before the
    // catch-all tag removal would erase it. &amp; is decoded last, so "&amp;lt;" ends as
    // "&lt;", not "<".
    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
