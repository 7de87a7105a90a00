/*
 * Turns incoming send intents into Compose state: receive accepts text up to 1800 characters and
 * at most five content attachments, and sets a warning for anything it rejects. Observers can
 * watch serial, which rises once per handled intent, and clear resets every field.
 */
package com.privilio.crm.debug.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf

object WechatShare {
    val serial = mutableStateOf(0)
    val warning = mutableStateOf("")
    val text = mutableStateOf("")
    val files = mutableStateOf<List<Uri>>(emptyList())

    fun receive(intent: Intent?) {
        if (intent?.action !in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return
        warning.value = ""
        val rawText = intent?.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        // Overlong text is dropped whole, not cut: 1801 characters leaves text empty and sets the
        // warning.
        text.value = rawText.takeIf { it.length <= 1800 } ?: ""
        if (rawText.length > 1800) {
            warning.value = "分享文字超过1800字，请分段粘贴；未自动截断或保存。"
        }
        val uris = if (intent?.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        } else {
            listOfNotNull(intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        // Only up to five content:// attachments are accepted; otherwise none are taken.
        files.value = uris.takeIf { it.size <= 5 && it.all { item -> item.scheme == "content" } }.orEmpty()
        if (uris.size > 5 || uris.any { it.scheme != "content" }) {
            warning.value = "${warning.value} 附件数量或地址不受支持，请在客户附件中手动选择。"
        }
        // Increments even when all content was rejected, so each share is signalled.
        serial.value += 1
    }

    fun clear() { text.value = ""; files.value = emptyList(); warning.value = ""; serial.value = 0 }
}
