/*
 * Drives the plan screens and the analysis screen end to end. Each test seeds rows on the server,
 * logs in, and opens the screen through the More menu. It then checks both what the UI shows and
 * what the server holds. The tests read and change the JSONObject that newPlan returned after the
 * UI has acted, and they expect it to be the row the server updates.
 */
package com.privilio.crm.debug

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.crmserver.newPlan
import stubs.crmserver.newTask

/** Plans (More: 计划与总结) and the analysis (More: 经营分析), through MainActivity against the stand-in server. */
class PlansTest : AppTest() {
    /**
     * Looked up again on every access. The tests treat u2 as the account that login("sales") signs
     * in as, since its plans are the ones that list shows.
     */
    private val sales get() = server.account("u2")

    /**
     * Every plan is weekly over the same fixed week. The summary goes into data.summary, which is
     * the text the tests find and tap the plan by. Status defaults to "草稿".
     */
    private fun plan(owner: JSONObject, summary: String, status: String = "草稿", items: JSONArray = JSONArray()): JSONObject =
        server.newPlan(owner, "weekly", "2025-06-02", "2025-06-08", items = items).put("status", status)
            .also { it.getJSONObject("data").put("summary", summary) }

    private fun open(menuItem: String) {
        tap("全部")
        tap(menuItem)
    }

    /** Waits until the screen's list can scroll this text into view (its rows off screen aren't composed). */
    private fun see(text: String, substring: Boolean = false) {
        // performScrollToNode fails while the list has no matching row yet. runCatching turns each
        // failure into another poll until the 10-second limit.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess }
    }

    private fun seeAndTap(text: String) {
        see(text)
        tap(text)
    }

    @Test fun listPagesThroughOwnPlansOnly() {
        // The first page is expected to hold the 26th plan down to the 2nd. That means newest
        // first at 25 a page, which leaves only the 1st for page 2.
        repeat(26) { plan(sales, "第${it + 1}周计划") }
        plan(server.account("u3"), "别人的计划")
        login("sales")
        open("计划与总结")
        see("第26周计划")
        compose.onAllNodesWithText("别人的计划").assertCountEquals(0)
        see("第2周计划")
        seeAndTap("下一页")
        see("第1周计划")
        compose.onNodeWithText("第 2 页").assertExists()
        compose.onAllNodesWithText("第2周计划").assertCountEquals(0)
    }

    @Test fun importTasksEditAnItemSaveAndSubmit() {
        val plan = plan(sales, "六月第一周")
        // Three tasks are assigned to sales, one already finished. Import is expected to bring in
        // the two open ones only, which is why items ends with length 2.
        server.newTask("回访华东客户", server.account("u1"), sales)
        server.newTask("准备报价", server.account("u1"), sales)
        server.newTask("已完成的任务", server.account("u1"), sales, JSONObject().put("status", "已完成"))
        login("sales")
        open("计划与总结")
        seeAndTap("六月第一周")
        seeAndTap("导入任务")
        see("准备报价")
        seeAndTap("回访华东客户")
        waitFor("计划项")
        compose.onNodeWithText("结果").performTextInput("已约下周拜访")
        // Tapping the item's "未完成" status is expected to store it as "done", as checked below.
        tap("未完成")
        tap("保存计划项")
        see("总结")
        compose.onNodeWithText("总结").performTextReplacement("拜访两家客户")
        seeAndTap("保存")
        see("已保存")
        seeAndTap("提交")
        see("待审核")
        val data = plan.getJSONObject("data")
        val items = data.getJSONArray("items")
        assertEquals(2, items.length())
        assertEquals(listOf("回访华东客户", "done", "已约下周拜访"), items.getJSONObject(0).let { listOf(it["title"], it["status"], it["result"]) })
        assertEquals("拜访两家客户", data.getString("summary"))
        // The three writes made here (item save, summary save, submit) are expected to leave the
        // version at 4.
        assertEquals(listOf("待审核", 4), listOf(plan["status"], plan["version"]))
    }

    @Test fun carryOverIntoAMonthlyPlanTakesTheOpenItems() {
        val item = { id: String, title: String, status: String -> JSONObject().put("id", id).put("title", title).put("status", status).put("due_date", "").put("result", "") }
        plan(sales, "五月计划", items = JSONArray().put(item("i1", "联系老客户", "todo")).put(item("i2", "整理报价", "done")))
        login("sales")
        open("计划与总结")
        seeAndTap("五月计划")
        seeAndTap("承接")
        waitFor("承接未完成事项")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("计划名称（月）").performTextInput("六月客户经营")
        tap("确认新建")
        eventually { server.rows("plans").size == 2 }
        val created = server.rows("plans")[1]
        assertEquals(listOf("monthly", "六月客户经营", "01"), listOf(created["period_type"], created.getJSONObject("data")["title"], created.getString("period_start").takeLast(2)))
        assertEquals("[联系老客户]", created.getJSONObject("data").getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it)["title"] } }.toString())
        see("计划 ${created["id"]}")
        see("联系老客户")
    }

    @Test fun aManagerReturnsWithANoteAndReviews() {
        val returned = plan(sales, "要退回的计划", "待审核")
        val reviewed = plan(sales, "要审核的计划", "待审核")
        login("manager")
        open("计划与总结")
        seeAndTap("要退回的计划")
        seeAndTap("退回")
        waitFor("退回报告")
        // Returning needs a note: 确认 stays disabled until the required note field has text.
        compose.onNodeWithText("确认").assertIsNotEnabled()
        compose.onNodeWithText("备注（必填）").performTextInput("请补充客户名单")
        compose.onNodeWithText("确认").assertIsEnabled()
        tap("确认")
        see("已退回")
        assertEquals(listOf("已退回", "请补充客户名单"), listOf(returned["status"], returned["note"]))
        seeAndTap("要审核的计划")
        seeAndTap("审核")
        waitFor("审核报告")
        compose.onNodeWithText("备注（必填）").performTextInput("同意")
        tap("确认")
        see("已审核")
        assertEquals("已审核", reviewed["status"])
    }

    @Test fun aSaveOnAStaleVersionIsRefused() {
        val plan = plan(sales, "六月第一周")
        login("sales")
        open("计划与总结")
        seeAndTap("六月第一周")
        // Raised on the server after the app has loaded the plan. The app's next save therefore
        // carries an older version, is refused, and leaves the summary unchanged.
        plan.put("version", 2)
        see("总结")
        compose.onNodeWithText("总结").performTextReplacement("新的总结")
        seeAndTap("保存")
        see("记录已被他人修改，请刷新后重试")
        assertEquals("六月第一周", plan.getJSONObject("data")["summary"])
    }

    @Test fun analysisShowsSignalsAndOverviewAndTheToggleReachesBoth() {
        val manager = server.account("u1")
        server.newTask("逾期回访", manager, sales, JSONObject().put("due_date", "2020-01-01"))
        server.newTask("逾期报价", sales, manager, JSONObject().put("due_date", "2020-02-01"))
        // Rows flagged synthetic, which the analysis leaves out until the "包含模拟数据" toggle is on.
        server.rows("opportunities").add(JSONObject().put("id", "o1").put("title", "模拟商机").put("status", "跟进中").put("synthetic", true))
        server.rows("quotes").add(JSONObject().put("id", "q1").put("status", "已报价").put("total_cents", 50000).put("synthetic", true))
        login()
        open("经营分析")
        see("title=逾期回访", substring = true)
        see("title=逾期报价", substring = true)
        see("quotes=0", substring = true)
        compose.onAllNodes(hasText("模拟商机", substring = true)).assertCountEquals(0)
        see("包含模拟数据")
        compose.onNode(isToggleable()).performClick()
        // With the toggle on, the overview counts q1's total_cents (50000) and the synthetic
        // opportunity is listed.
        see("quotes=50000", substring = true)
        see("title=模拟商机", substring = true)
    }
}
