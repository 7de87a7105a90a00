/*
 * Shared test steps, and the customer-screen tests built on them. The AppTest extensions wrap
 * common UI moves: typing into a labelled field, logging in and opening a customer, waiting for a
 * button to become enabled, and answering the document picker through Robolectric's shadows.
 * CustomersTest chains these steps to drive the customer list, pool assignment, creation, the
 * detail screen, editing, contacts, follow-ups, related work and attachments. Each test puts rows
 * straight into the server's store, acts through the screens, and then checks what is shown and
 * what the server stored, including version and revision increments.
 */
package com.privilio.crm.debug

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.crmserver.newCustomer

/** Types into the text field with this label, replacing what it holds. */
fun AppTest.type(label: String, text: String) {
    // Matches an editable node whose text contains the label. The text action keeps buttons and
    // plain text with the same words out of the match.
    val field = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
    // Fields outside a scrolling container fail performScrollTo; that failure is ignored so the
    // replacement still runs.
    runCatching { field.performScrollTo() }
    field.performTextReplacement(text)
}

/** Opens the 客户 tab and the customer with this name. */
fun AppTest.openCustomer(name: String) {
    login()
    waitFor("客户")
    tap("客户")
    // The list loads off the main thread, so the row is awaited before it is tapped.
    waitFor(name)
    tap(name)
    // 最近跟进 appears only once the detail screen has loaded, so later steps start from a shown
    // detail.
    waitFor("最近跟进")
}

/** Clicks the button with this text once it is enabled (screens keep some disabled while they load). */
fun AppTest.tapWhenEnabled(text: String) {
    // Excluding editable nodes keeps a text field with the same words out of the match. The
    // assertion is retried until the button is enabled, and waitUntil fails after 10 s.
    compose.waitUntil(10_000) { runCatching { compose.onNode(hasText(text) and !hasSetTextAction()).assertIsEnabled() }.isSuccess }
    tap(text)
}

/** Answers the document picker the screen just started with this file's bytes. */
fun AppTest.pick(name: String, bytes: ByteArray) {
    // The URI's authority serves only as a key: the shadow resolver returns these bytes for
    // exactly this URI.
    val uri = Uri.parse("content://picker.test/$name")
    // The registered stream can be read once, so each pick supplies one read of the file.
    shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    val activity = shadowOf(compose.activity)
    // receiveResult needs the intent that the activity actually started, taken from the shadow's
    // queue. So pick must follow the tap that opened the picker, and each call consumes one
    // started intent.
    activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** Customers through MainActivity (tab 客户) against the stand-in server. */
class CustomersTest : AppTest() {
    /**
     * The u1 account. A customer created after the default login is stored with owner u1, as the
     * create test asserts.
     */
    private val manager get() = server.account("u1")

    @Test fun listPagesAndSearchesTheStoredCustomers() {
        // The 26 numbered customers plus 北方机电 make 27 rows. The list spans two pages, and the
        // first-created rows 01 and 02 turn up on page 2.
        for (i in 1..26) server.newCustomer("华东客户%02d".format(i), manager)
        server.newCustomer("北方机电", manager, JSONObject().put("phone", "13800001111"))
        login()
        waitFor("客户")
        tap("客户")
        waitFor("北方机电")
        seeInList("共 27 条 · 第 1 页")
        tap("下一页")
        seeInList("共 27 条 · 第 2 页")
        seeInList("华东客户02")
        seeInList("华东客户01")
        // The search field and the search button both carry 搜索, and the text action tells them
        // apart. The phone prefix 1380000 matches only 北方机电.
        compose.onNode(hasSetTextAction() and hasText("搜索")).performTextInput("1380000")
        compose.onNode(hasText("搜索") and !hasSetTextAction()).performClick()
        waitFor("北方机电")
        seeInList("共 1 条 · 第 1 页")
    }

    /** Scrolls the list until a row with this text shows; a lazy list holds only the rows on screen. */
    private fun seeInList(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    // The pool screen gives its list what its controls leave over, which the default 470 px height doesn't.
    @Config(qualifiers = "h800dp")
    @Test fun aManagerAssignsPoolCustomersToAnOwner() {
        // An empty owner_id together with pool_state pool puts these two customers in the pool
        // tab. 已有负责人 keeps its owner, so it must not be listed there.
        val a = server.newCustomer("公海甲", manager, JSONObject().put("pool_state", "pool").put("owner_id", ""))
        val b = server.newCustomer("公海乙", manager, JSONObject().put("pool_state", "pool").put("owner_id", ""))
        server.newCustomer("已有负责人", manager)
        login()
        waitFor("客户")
        tap("客户")
        tap("公海（认领）")
        waitFor("公海乙")
        compose.onAllNodesWithText("已有负责人").assertCountEquals(0)
        // Clicking the first toggleable selects both pool rows, as the batch button's count of 2
        // then shows.
        compose.onAllNodes(isToggleable())[0].performClick()
        tap("批量分配 (2)")
        waitFor("李销售")
        // Clicks the second selectable entry inside the dialog. The owner it picks is stored as u2
        // on both customers.
        compose.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[1].performClick()
        type("原因（必填）", "区域调整")
        tap("确认分配")
        waitFor("已完成 2/2 个")
        // Each assignment is a saved edit, so both customers end at version 2 with owner u2.
        for (c in listOf(a, b)) {
            assertEquals("u2", c.getString("owner_id"))
            assertEquals(2, c.getInt("version"))
        }
        // After assignment neither customer is left in the pool, so the pool list counts 0.
        waitFor("共 0 条 · 第 1 页")
    }

    @Test fun createRefusesABlankNameThenOpensTheNewCustomer() {
        login()
        waitFor("客户")
        tap("客户")
        tap("+ 新建")
        tap("保存客户")
        // A blank name is refused with a message, and nothing reaches the customers rows.
        waitFor("请填写客户名称")
        assertEquals(0, server.rows("customers").size)
        type("客户名称", "南方精密")
        type("地区", "华南")
        tap("保存客户")
        // The region line of the detail screen shows that the save went through and opened the new
        // customer.
        waitFor("地区：华南")
        compose.onNodeWithText("南方精密").assertExists()
        val stored = server.rows("customers").single()
        // The app marks customers created on the phone with this source, and the owner is the
        // logged-in user.
        assertEquals("手机端新增", stored.getString("source"))
        assertEquals("u1", stored.getString("owner_id"))
    }

    @Test fun detailShowsFieldsNotesImagesContactsAndFollowUps() {
        // A real 4×4 PNG, stored as a 备注图片 attachment of this customer, which the rich notes then
        // reference.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val c = server.newCustomer("东方电气", manager, JSONObject().put("contact", "周总").put("region", "四川"))
        val image = server.storeFile("site.png", png, "备注图片", manager).put("customer_id", c.getString("id"))
        server.rows("customer_attachments").add(image)
        // The img src is the attachment's view path under this customer. The detail screen later
        // shows it as an image described 备注图片.
        c.put("crm_notes_rich", "<p>年底扩产</p><img src=\"/api/v1/customers/${c.getString("id")}/attachments/${image.getString("id")}/view\">")
        // Two contacts and two follow-ups linked by customer_id; the detail screen must list all
        // four.
        for (name in listOf("刘工", "孙经理")) server.rows("contacts").add(JSONObject().put("id", "ct-$name").put("customer_id", c.getString("id")).put("title", name).put("revision", 1))
        for (text in listOf("首次拜访", "报价跟进")) server.rows("followups").add(JSONObject().put("id", "fu-$text").put("customer_id", c.getString("id")).put("content", text))
        openCustomer("东方电气")
        waitFor("报价跟进")
        for (text in listOf("主联系人：周总", "地区：四川", "年底扩产", "刘工", "孙经理", "首次拜访")) compose.onNodeWithText(text).assertExists()
        // The image appears after the text has loaded, so its presence is retried for up to 10 s.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithContentDescription("备注图片").assertExists() }.isSuccess }
    }

    @Test fun editSavesProfileAndNotesWithAnUploadedImage() {
        val c = server.newCustomer("西部重工", manager, JSONObject().put("region", "陕西"))
        openCustomer("西部重工")
        tap("编辑")
        waitFor("保存客户资料")
        // Waits for the stored region 陕西 to fill the form before it is replaced.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasSetTextAction() and hasText("陕西")).assertExists() }.isSuccess }
        type("地区", "甘肃")
        type("图文备注", "现场照片如下")
        tap("插入图片（待上传 0 张）")
        pick("site.png", byteArrayOf(1, 2, 3))
        // The pending count goes from 0 to 1 once the picked image is received.
        waitFor("插入图片（待上传 1 张）")
        tapWhenEnabled("保存客户资料")
        waitFor("地区：甘肃")
        waitFor("现场照片如下")
        val image = server.rows("customer_attachments").single()
        assertEquals("备注图片", image.getString("category"))
        // server.files keys uploaded bytes by attachment id, and the picked bytes arrive
        // unchanged.
        assertArrayEquals(byteArrayOf(1, 2, 3), server.files[image.getString("id")])
        // The saved notes link the uploaded image by its id, and the customer moves to version 2.
        assertTrue(c.getString("crm_notes_rich").contains("/attachments/${image.getString("id")}/view"))
        assertEquals(2, c.getInt("version"))
    }

    @Test fun addContactShowsItOnTheDetail() {
        val c = server.newCustomer("中原机械", manager)
        server.rows("contacts").add(JSONObject().put("id", "ct1").put("customer_id", c.getString("id")).put("title", "老联系人"))
        openCustomer("中原机械")
        tap("新增")
        waitFor("新增联系人")
        tap("保存联系人")
        // A save with no name is refused with a message before any field is filled.
        waitFor("请填写联系人姓名")
        type("姓名", "陈采购")
        type("职位", "采购主管")
        tap("保存联系人")
        waitFor("最近跟进")
        waitFor("陈采购")
        // The earlier contact stays listed beside the new one. The 职位 field is stored as job_title
        // on the newest row.
        compose.onNodeWithText("老联系人").assertExists()
        assertEquals("采购主管", server.rows("contacts").last().getString("job_title"))
    }

    @Test fun editContactSavesWithItsRevision() {
        val c = server.newCustomer("江南纺织", manager)
        val contact = JSONObject().put("id", "ct1").put("customer_id", c.getString("id")).put("title", "吴主任").put("job_title", "主任").put("revision", 1)
        server.rows("contacts").add(contact)
        openCustomer("江南纺织")
        tap("吴主任")
        waitFor("编辑联系人")
        // Waits until the stored job title 主任 has filled the form before it is replaced.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasSetTextAction() and hasText("主任")).assertExists() }.isSuccess }
        type("职位", "副总经理")
        tap("保存联系人")
        waitFor("最近跟进")
        waitFor("副总经理")
        // The save sent revision 1, and the server stores the change with revision 2.
        assertEquals(2, contact.getInt("revision"))
        assertEquals("副总经理", contact.getString("job_title"))
    }

    @Config(qualifiers = "h800dp")
    @Test fun followUpKeepsItsDraftAndShowsOnTheDetailOnceSaved() {
        val c = server.newCustomer("北海渔业", manager)
        server.rows("followups").add(JSONObject().put("id", "fu1").put("customer_id", c.getString("id")).put("content", "上次拜访"))
        openCustomer("北海渔业")
        tap("写跟进")
        waitFor("关联商机（可选）：不关联")
        type("跟进内容", "电话回访，下周到厂")
        // Leaving with 返回外勤 and opening 写跟进 again must show the typed content. The draft outlives
        // the screen.
        tap("返回外勤")
        waitFor("最近跟进")
        tap("写跟进")
        waitFor("电话回访，下周到厂")
        type("下一步", "安排试机")
        // The save button stays disabled while the screen loads, so the click waits for it to be
        // enabled.
        tapWhenEnabled("保存")
        waitFor("下一步：安排试机")
        compose.onNodeWithText("上次拜访").assertExists()
        // The new follow-up is listed beside the older 上次拜访, and the server stores its content.
        assertEquals("电话回访，下周到厂", server.rows("followups").last().getString("content"))
    }

    @Config(qualifiers = "h800dp")
    @Test fun theDetailsRelatedRecordsAndTheFollowUpsOpportunitiesReadTheWorkLists() {
        val c = server.newCustomer("东海船舶", manager)
        // Adds an open row of the given work table for this customer, at revision 1.
        fun work(kind: String, id: String, title: String) = server.rows(kind).add(JSONObject().put("id", id).put("title", title).put("status", "进行中").put("customer_id", c.getString("id")).put("revision", 1))
        work("quotes", "q1", "船用泵报价"); work("quotes", "q2", "阀门报价"); work("cases", "s1", "泵体渗漏"); work("opportunities", "p1", "二期扩容")
        // q3 belongs to another customer and must not appear among this customer's quotes.
        server.rows("quotes").add(JSONObject().put("id", "q3").put("title", "别家报价").put("customer_id", "other"))
        openCustomer("东海船舶")
        waitFor("船用泵报价")
        waitFor("阀门报价")
        compose.onAllNodesWithText("别家报价").assertCountEquals(0)
        // 售后 switches the related records to cases, where 泵体渗漏 shows.
        tap("售后")
        waitFor("泵体渗漏")
        tap("写跟进")
        // The opportunity picker offers this customer's opportunities. Choosing 二期扩容 stores its id
        // p1 on the follow-up.
        tapWhenEnabled("关联商机（可选）：不关联")
        tap("二期扩容")
        type("跟进内容", "确认二期需求")
        tapWhenEnabled("保存")
        waitFor("最近跟进")
        assertEquals("p1", server.rows("followups").last().getString("opportunity_id"))
    }

    @Test fun attachmentsUploadListAndOpenTheStoredBytes() {
        val c = server.newCustomer("华北化工", manager)
        // An earlier attachment is stored first, so after the upload two rows carry 打开, and index
        // 1 opens the new contract.pdf.
        server.rows("customer_attachments").add(server.storeFile("旧合同.pdf", byteArrayOf(9), "合同", manager).put("customer_id", c.getString("id")))
        openCustomer("华北化工")
        tap("客户附件")
        waitFor("旧合同.pdf")
        tap("选择合同或其他附件")
        val bytes = "%PDF-1.4 contract".toByteArray()
        pick("contract.pdf", bytes)
        waitFor("contract.pdf")
        tapWhenEnabled("上传附件")
        waitFor("已上传附件「contract.pdf」")
        val stored = server.rows("customer_attachments").last()
        // The uploaded bytes are stored under the new attachment's id.
        assertArrayEquals(bytes, server.files[stored.getString("id")])
        compose.onAllNodesWithText("打开")[1].performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        // Drains the shadow's queue of started activities until a VIEW intent turns up. Entries
        // that are not VIEW are thrown away along the way.
        compose.waitUntil(10_000) { generateSequence { activity.nextStartedActivity }.any { it.action == Intent.ACTION_VIEW } }
        // The opened file is written under customer-attachments in the cache directory with its
        // original name, and it holds the uploaded bytes.
        assertArrayEquals(bytes, File(compose.activity.cacheDir, "customer-attachments/contract.pdf").readBytes())
    }

    @Test fun aPickedImageIsCompressedToJpegBeforeItsUpload() {
        server.newCustomer("华北化工", manager)
        openCustomer("华北化工")
        tap("客户附件")
        tap("选择合同或其他附件")
        // A 2400×1200 PNG. It is stored as 1920×960, so the longer side is scaled to 1920 and the
        // 2:1 ratio is kept.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        pick("site.png", png)
        waitFor("图片已自动压缩")
        tapWhenEnabled("上传附件")
        // After compression the upload's name takes a .jpg extension.
        waitFor("已上传附件「site.jpg」")
        val stored = server.files.getValue(server.rows("customer_attachments").single().getString("id"))
        // The stored bytes differ from the picked PNG, so what was uploaded is the compressed
        // copy.
        assertTrue(!stored.contentEquals(png))
        assertEquals(1920 to 960, BitmapFactory.decodeByteArray(stored, 0, stored.size).let { it.width to it.height })
    }
}
