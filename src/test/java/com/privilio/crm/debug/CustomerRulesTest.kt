/*
 * Checks three refusals that the customer flows depend on: a save that carries an outdated
 * version, a second create that reuses an idempotency key, and attachments of the wrong type or
 * size. Each test puts rows straight into the server's store, then acts through the screens or
 * through CrmApi after logging in. It then asserts on both the message the user sees and the rows
 * the server holds.
 */
package com.privilio.crm.debug

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.privilio.crm.debug.data.CrmApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.crmserver.newCustomer

/** The rules the customer jobs rest on: versions, idempotency keys and the attachment checks. */
class CustomerRulesTest : AppTest() {
    @Test fun aStaleVersionIsRefusedAndTheOtherEditStays() {
        val c = server.newCustomer("西南电力", server.account("u1"), JSONObject().put("region", "云南"))
        openCustomer("西南电力")
        tap("编辑")
        // Waits until the edit form shows the stored region, so the form holds the record as it
        // stood before the server copy is changed under it.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasSetTextAction() and hasText("云南")).assertExists() }.isSuccess }
        // Someone else saves first.
        c.put("region", "贵州").put("version", 2)
        type("地区", "四川")
        tapWhenEnabled("保存客户资料")
        waitFor("记录已被他人修改，请刷新后重试")
        // The refused save leaves the other edit in place: the region and version 2 are unchanged.
        assertEquals("贵州", c.getString("region"))
        assertEquals(2, c.getInt("version"))
    }

    @Test fun aRepeatedIdempotencyKeyStoresOneFollowUp() {
        val c = server.newCustomer("东北农机", server.account("u1"))
        login()
        val api = CrmApi(tokenStore)
        // Both calls send key-1, so the second call returns the first follow-up's id instead of
        // storing another row.
        val first = api.createFollowUp(c.getString("id"), "上门拜访", "", "", idempotencyKey = "key-1")
        val again = api.createFollowUp(c.getString("id"), "上门拜访", "", "", idempotencyKey = "key-1")
        assertEquals(first.id, again.id)
        assertEquals(1, server.rows("followups").size)
    }

    @Test fun anAttachmentOfAnotherTypeOrOver10MbIsRefused() {
        server.newCustomer("华中物流", server.account("u1"))
        openCustomer("华中物流")
        tap("客户附件")
        waitFor("暂无附件")
        tap("选择合同或其他附件")
        pick("notes.txt", "hello".toByteArray())
        waitFor("客户附件仅支持 PDF、Word、Excel 和图片")
        tap("选择合同或其他附件")
        // One byte over 10 × 1024 × 1024 = 10,485,760 bytes, while the .pdf name passes the type
        // check, so only the size rule refuses it.
        pick("big.pdf", ByteArray(10 * 1024 * 1024 + 1))
        waitFor("客户附件不能超过 10MB")
        compose.onNode(hasText("上传附件")).assertIsNotEnabled()
        // Neither refused file reached the server.
        assertEquals(0, server.rows("customer_attachments").size)
    }
}
