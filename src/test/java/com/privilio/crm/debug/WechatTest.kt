/*
 * Tests the WeChat intake two ways: a share intent delivered to MainActivity before login, and the
 * manual entry from the More menu. Both end in a follow-up row whose content, communication source
 * and attachment ids are checked. WechatShare holds the received share as state (text, files,
 * warning, serial), which the tests read directly. The last two tests call WechatShare.receive and
 * saveWechatEntry without the UI to check the limits and the duplicate check.
 */
package com.privilio.crm.debug

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.PersistentDraft
import com.privilio.crm.debug.ui.WechatShare
import com.privilio.crm.debug.ui.saveWechatEntry
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.crmserver.newCustomer

/** The WeChat share intake and the manual WeChat entry, through MainActivity against the stand-in server. */
class WechatTest : AppTest() {
    /**
     * Text plus content URIs in EXTRA_STREAM, the form a multi-file share arrives in.
     */
    private fun share(text: String, vararg uris: String) = Intent(Intent.ACTION_SEND_MULTIPLE)
        .putExtra(Intent.EXTRA_TEXT, text).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.map(Uri::parse)))

    /** Picks the customer through the screen's search and ticks the confirmation. */
    private fun chooseCustomerAndConfirm(name: String) {
        // Searches by the name's first two characters, so a partial name must find the customer.
        type("搜索已授权客户", name.take(2))
        tap("查询客户")
        waitFor(name)
        tap(name)
        waitFor("关联客户：$name")
        compose.onNode(isToggleable()).performScrollTo().performClick()
    }

    @Test fun aSharedTextAndTwoFilesBecomeAFollowUpAndCustomerAttachments() {
        val c = server.newCustomer("华东贸易", server.account("u1"))
        val files = listOf("content://share.test/chat.png", "content://share.test/quote.pdf")
        // Each file's body is its own URI string, enough for the upload to carry content.
        files.forEach { shadowOf(compose.activity.contentResolver).registerInputStream(Uri.parse(it), ByteArrayInputStream(it.toByteArray())) }
        compose.runOnUiThread {
            val activity = compose.activity
            val started = activity.intent
            // Delivered before login, so after login(expectHome = false) the app opens the share
            // entry instead of home.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, share("客户说下周签约", *files.toTypedArray()))
            // ActivityScenario knows its activity by the intent it started it with, and closes it by that.
            activity.intent = started
        }
        login(expectHome = false)
        waitFor("客户说下周签约")
        waitFor("已选择 2 个附件", substring = true)
        chooseCustomerAndConfirm("华东贸易")
        tap("查询客户")
        waitFor("华东贸易")
        tapWhenEnabled("上传附件")
        waitFor("附件已保存到客户附件；文字请另行确认保存")
        // The uploads belong to this customer, so no other one can be searched for or picked now.
        compose.onNodeWithText("查询客户").assertIsNotEnabled()
        compose.onNodeWithText("华东贸易").assertIsNotEnabled()
        val attachments = server.rows("customer_attachments")
        assertEquals(listOf("chat.png", "quote.pdf"), attachments.map { it.getString("filename") })
        // Filenames come from the URIs' last segments, and every row points at the chosen
        // customer.
        assertTrue(attachments.all { it.getString("customer_id") == c.getString("id") })
        tapWhenEnabled("确认保存文字")
        waitFor("沟通记录已保存并回读确认")
        val followUp = server.rows("followups").single()
        // The saved content ends with the shared text, after a header that ends in a line break.
        assertTrue(followUp.getString("content").endsWith("\n客户说下周签约"))
        val ids = followUp.getJSONObject("communication").getJSONArray("attachment_ids")
        // The follow-up lists the uploaded attachments by id, in upload order.
        assertEquals(attachments.map { it.getString("id") }, (0 until ids.length()).map(ids::getString))
        // Cleared once saved, so a later login doesn't open the entry again.
        assertEquals(0, WechatShare.serial.value)
        assertEquals("", WechatShare.text.value)
    }

    @Test fun aManualEntryKeepsItsDraftUntilSavedAsAWechatFollowUp() {
        val c = server.newCustomer("华东贸易", server.account("u1"))
        login()
        tap("全部")
        waitFor("录入微信沟通")
        tap("录入微信沟通")
        waitFor("粘贴剪贴板文字")
        type("沟通时间", "2024-05-06T10:30+08:00")
        type("沟通内容", "客户确认下单")
        chooseCustomerAndConfirm("华东贸易")
        // Visiting the attachments page and leaving it through 返回 checks that the entry survives
        // leaving the screen.
        tap("上传截图/图片到客户附件")
        waitFor("暂无附件")
        tap("返回")
        // The entry comes back from its draft.
        waitFor("关联客户：华东贸易")
        waitFor("客户确认下单")
        // The confirmation is ticked again after coming back, before the text is saved.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tapWhenEnabled("确认保存文字")
        waitFor("沟通记录已保存并回读确认")
        val followUp = server.rows("followups").single()
        assertEquals(c.getString("id"), followUp.getString("customer_id"))
        // The stored content is a header of source, time and confirmation lines, followed by the
        // typed text.
        assertEquals("【微信沟通·人工录入】\n沟通时间：2024-05-06T10:30+08:00\n人工确认：已核对\n客户确认下单", followUp.getString("content"))
        val communication = followUp.getJSONObject("communication")
        assertEquals("wechat_manual", communication.getString("source"))
        assertEquals("2024-05-06T10:30+08:00", communication.getString("occurred_at"))
        assertEquals(0, communication.getJSONArray("attachment_ids").length())
    }

    @Test fun aShareKeepsTextUpTo1800CharactersAndUpToFiveContentFiles() {
        // Five URIs, 0.png to 4.png; the second call adds 5.png to make six.
        val five = Array(5) { "content://share.test/$it.png" }
        WechatShare.receive(share("字".repeat(1800), *five))
        assertEquals(1800, WechatShare.text.value.length)
        assertEquals(5, WechatShare.files.value.size)
        assertEquals("", WechatShare.warning.value)
        // With 1801 characters and six files, both are rejected whole. Text and files end up
        // empty, and the warning names both limits.
        WechatShare.receive(share("字".repeat(1801), *five, "content://share.test/5.png"))
        assertEquals("", WechatShare.text.value)
        assertEquals(0, WechatShare.files.value.size)
        assertTrue(WechatShare.warning.value.startsWith("分享文字超过1800字") && WechatShare.warning.value.contains("附件数量或地址不受支持"))
        WechatShare.receive(share("看看这个", "file:///sdcard/chat.png"))
        assertEquals("看看这个", WechatShare.text.value)
        assertEquals(0, WechatShare.files.value.size)
    }

    @Test fun aSecondSaveOfTheSameEntryIsFoundAsADuplicate() {
        val c = server.newCustomer("华东贸易", server.account("u1"))
        login()
        val api = CrmApi(tokenStore)
        val message = mutableStateOf("")
        // Each save sends a new request key, so only the duplicate check can stop the second one.
        repeat(2) {
            runBlocking {
                // A fresh draft for each call, with the same customer, time, content and empty
                // file list each time. These are the values the duplicate message says it
                // compares.
                saveWechatEntry(PersistentDraft(tokenStore, "wechat-manual"), {}, mutableStateOf(CrmApi.Customer(c.getString("id"), "华东贸易")),
                    mutableStateOf("2024-05-06T10:30+08:00"), mutableStateOf("客户确认下单"), mutableStateOf(emptyList()), api, message,
                    mutableStateOf(false), mutableStateOf(UUID.randomUUID().toString()), mutableStateOf(true))
            }
        }
        // The second save reports the duplicate, and the server keeps a single follow-up.
        assertEquals("检测到相同客户、时间和内容，已阻止重复保存", message.value)
        assertEquals(1, server.rows("followups").size)
    }
}
