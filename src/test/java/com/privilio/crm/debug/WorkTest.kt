/*
 * Drives the app's business screens through Compose and checks both what they show and what the
 * server's rows hold afterwards. Each test seeds rows first, then calls login(), then reaches a
 * screen through menu() or open(), which both start from the 全部 menu. Writes are checked by
 * reading the stored JSONObjects back: rows from record() start at revision 1, so one accepted
 * edit leaves 2.
 */
package com.privilio.crm.debug

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import stubs.crmserver.newTask

/** Business records through MainActivity: lists, detail, actions, create, opportunity edit and projects. */
class WorkTest : AppTest() {
    /**
     * Every seeded row gets revision 1 and created_at 2025-03-01, which the edit tests and the
     * order header rely on. The returned object is the very one added to the list, so a test can
     * change it behind the app's back.
     */
    private fun record(kind: String, id: String, title: String, status: String, fields: JSONObject = JSONObject()): JSONObject {
        val row = JSONObject().put("id", id).put("title", title).put("status", status).put("revision", 1).put("created_at", "2025-03-01")
        // Extra fields are copied after the defaults, so a key such as status or revision in
        // fields replaces the default value.
        fields.keys().forEach { row.put(it, fields.get(it)) }
        server.rows(kind).add(row)
        return row
    }

    /**
     * The item is tapped only once waitFor has seen it after the 全部 menu opens.
     */
    private fun menu(item: String) {
        tap("全部")
        waitFor(item)
        tap(item)
    }

    private fun open(item: String, row: String) {
        menu(item)
        waitFor(row)
        tap(row)
    }

    private fun type(label: String, text: String) {
        val node = compose.onNodeWithText(label)
        node.performScrollTo()
        node.performTextReplacement(text)
    }

    private fun tapWhenEnabled(text: String) {
        // Polls for up to 10 seconds. runCatching turns a missing or disabled node into false, so
        // the wait goes on instead of failing at the first look.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess }
        tap(text)
    }

    /** The viewer app started for an opened file, and what it reads through the FileProvider. */
    private fun viewedText(): String {
        // The peek leaves the intent queued, so polling does not use it up. nextStartedActivity
        // then takes it off the queue, so a later call waits for a new start.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        return compose.activity.contentResolver.openInputStream(view.data!!)!!.reader().readText()
    }

    @Test fun aStatusShortcutNarrowsTheQuotesAndClearingItShowsAll() {
        record("quotes", "q1", "华东报价", "待审批")
        record("quotes", "q2", "华南报价", "待审批")
        record("quotes", "q3", "华北报价", "已批准")
        login()
        // q1 and q2 are 待审批 and q3 is 已批准, so the shortcut should list two rows on one page and
        // leave q3 out until the filter is cleared.
        menu("待批报价")
        waitFor("华东报价")
        compose.onNodeWithText("华南报价").assertExists()
        compose.onAllNodesWithText("华北报价").assertCountEquals(0)
        compose.onNodeWithText("共 2 条 · 第 1 页").assertExists()
        tap("清除筛选")
        waitFor("华北报价")
        tap("华北报价")
        waitFor("审批通过")
    }

    @Test fun aRecordShowsItsFieldsHistoryAndRelatedRecordsAndOpensAnAttachment() {
        val file = server.storeFile("规格.pdf", "spec".toByteArray(), "附件", server.account("u1"))
        val customer = JSONObject().put("customer_id", "k1").put("customer_name", "华东机械")
        // customer is copied through toString() first, so the description, due date and attachment
        // are not also added to the object that q1 reuses two lines down.
        record("inquiries", "i1", "泵阀询价", "待报价", JSONObject(customer.toString()).put("description", "需要 DN50 阀门").put("due_date", "2025-04-01").put("attachments", JSONArray().put(file)))
        record("inquiries", "i2", "电机询价", "待报价")
        record("quotes", "q1", "阀门报价", "待审批", customer)
        server.history(server.find("inquiries", "i1"), "create", server.account("u2"))
        login()
        open("询价", "泵阀询价")
        waitFor("需要 DN50 阀门")
        compose.onNodeWithText("华东机械 · 2025-04-01").assertExists()
        compose.onNodeWithText("阀门报价").assertExists()
        waitFor("销售 · create", substring = true)
        // The file is 4 bytes, which in megabytes to two places is 0.00.
        tap("在线打开 · 规格.pdf（0.00 MB）")
        assertEquals("spec", viewedText())
    }

    @Test fun deliveringPartOfAnOrderLineMakesTheOrderPartlyDelivered() {
        val lines = JSONArray().put(JSONObject().put("id", "l1").put("product", "球阀").put("quantity", "10"))
            .put(JSONObject().put("id", "l2").put("product", "闸阀").put("quantity", "5"))
        record("orders", "o1", "阀门订单", "待交付", JSONObject().put("total_cents", 1234500).put("lines", lines))
        record("orders", "o2", "电机订单", "已完成")
        login()
        open("订单", "阀门订单")
        // total_cents 1234500 divided by 100 gives ¥12345.00, shown after the seeded created_at
        // date.
        waitFor("2025-03-01 · ¥12345.00")
        tap("球阀 · 数量 10")
        // Delivering 4 of the 10 on line l1 should make the order 部分交付. The server should then
        // hold delivered as the string "4", revision 2 and one deliver entry.
        type("交付数量", "4")
        type("交付日期 YYYY-MM-DD", "2025-03-02")
        tap("登记交付")
        waitFor("已提交")
        compose.onNodeWithText("部分交付").assertExists()
        val order = server.find("orders", "o1")
        assertEquals("4", order.getJSONArray("lines").getJSONObject(0).getString("delivered"))
        assertEquals(2, order.getInt("revision"))
        assertEquals("deliver", order.getJSONArray("history").getJSONObject(0).getString("action"))
    }

    @Test fun aCaseIsNotResolvedWithoutAResultNorOnAStaleRevision() {
        val case = record("cases", "c1", "水泵漏水", "待处理")
        login()
        open("售后", "水泵漏水")
        // The first submit goes out with the result empty, to reach the required-field message.
        tapWhenEnabled("提交处理结果")
        waitFor("请填写处理结果")
        type("处理结果 / 审核说明 *", "更换密封圈")
        // The app loaded revision 1, so raising the stored row to 2 makes the next write stale.
        // The expected text is the server's stale-revision message.
        case.put("revision", 2)
        tap("提交处理结果")
        waitFor("记录已被他人修改，请刷新后重试")
        // The refused write must leave both status and history as they were.
        assertEquals("待处理", case.getString("status"))
        assertEquals(0, case.getJSONArray("history").length())
    }

    @Test fun aNewCaseIsCreatedWithItsCustomerAssigneeAndFileAndOpens() {
        server.rows("customers").add(JSONObject().put("id", "k1").put("name", "华东机械"))
        server.rows("customers").add(JSONObject().put("id", "k2").put("name", "华南电气"))
        login()
        menu("售后")
        tapWhenEnabled("新建")
        waitFor("新建售后")
        type("客户名称", "华东")
        tap("搜索客户")
        waitFor("华东机械")
        tap("华东机械")
        waitFor("选择 · 华东机械")
        tap("负责人")
        tap("张工 · engineer")
        type("问题描述", "水泵漏水\n现场有积水")
        val uri = Uri.parse("content://picker/photo.jpg")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("jpg".toByteArray()))
        tap("添加现场图片、视频或文档（0/5）")
        // The tap starts an activity for a result. The test answers it with RESULT_OK and the
        // registered URI, as a chosen file would.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("photo.jpg")
        tapWhenEnabled("创建售后")
        waitFor("提交处理结果")
        // single() also checks that exactly one case was created. Its title is expected to be the
        // first line of the two-line description.
        val case = server.rows("cases").single()
        assertEquals("水泵漏水", case.getString("title"))
        assertEquals("华东机械", case.getString("customer_name"))
        assertEquals("张工", case.getString("assignee_name"))
        assertEquals("jpg", String(server.files.getValue(case.getJSONArray("attachments").getJSONObject(0).getString("id"))))
    }

    @Test fun anOpportunityIsEditedFromItsDetailAndShowsTheSavedValues() {
        record("opportunities", "p1", "泵站改造", "跟进中", JSONObject().put("next_action", "约见技术").put("expected_amount_cents", 1000000).put("currency", "CNY"))
        login()
        open("商机", "泵站改造")
        waitFor("下一步：约见技术")
        waitFor("修改")
        tap("修改")
        waitFor("保存修改")
        type("下一步", "提交方案")
        // 12000.5 yuan times 100 gives the 1200050 cents checked below.
        type("预估金额（元）", "12000.5")
        tapWhenEnabled("保存修改")
        waitFor("下一步：提交方案")
        val opportunity = server.find("opportunities", "p1")
        assertEquals(1200050, opportunity.getLong("expected_amount_cents"))
        assertEquals(2, opportunity.getInt("revision"))
    }

    @Test fun aProjectShowsItsTasksMembersAndDocuments() {
        val doc = server.storeFile("验收单.pdf", "pdf".toByteArray(), "凭证", server.account("u1"))
        val members = JSONArray().put(JSONObject().put("name", "张工").put("role", "工程师")).put(JSONObject().put("name", "李销售").put("role", "销售"))
        record("projects", "pr1", "泵站项目", "进行中", JSONObject().put("project_stage", "开发实施").put("progress_percent", 40).put("members", members)
            .put("documents", JSONArray().put(JSONObject().put("id", doc.getString("id")).put("title", "验收单.pdf"))))
        record("projects", "pr2", "厂房项目", "进行中")
        // Two tasks belong to pr1 and one to pr2, so the task list must keep to the opened project
        // and leave 厂房布线 out.
        for ((title, project) in listOf("安装水泵" to "pr1", "调试水泵" to "pr1", "厂房布线" to "pr2")) {
            server.newTask(title, server.account("u1"), server.account("u3"), JSONObject().put("project_id", project))
        }
        login()
        open("客户项目", "泵站项目")
        waitFor("阶段：开发实施 · 进度 40%")
        tap("项目任务")
        waitFor("安装水泵")
        compose.onNodeWithText("调试水泵").assertExists()
        compose.onAllNodesWithText("厂房布线").assertCountEquals(0)
        tap("成员")
        waitFor("张工 · 工程师")
        compose.onNodeWithText("李销售 · 销售").assertExists()
        // 凭证 is the category the document was stored under. From there the document should open
        // and read back as "pdf".
        tap("凭证")
        tap("验收单.pdf")
        assertEquals("pdf", viewedText())
    }

    @Test fun aStageReportUpdatesTheProjectsStageAndProgress() {
        record("projects", "pr1", "泵站项目", "进行中", JSONObject().put("project_stage", "方案设计").put("progress_percent", 20))
        login()
        open("客户项目", "泵站项目")
        waitFor("阶段：方案设计 · 进度 20%")
        tap("阶段：方案设计")
        tap("开发实施")
        type("进度 %：0-100", "60")
        type("阶段概括", "完成泵站基础施工")
        tap("提交阶段汇报")
        waitFor("阶段：开发实施 · 进度 60%")
        val project = server.find("projects", "pr1")
        // The server should keep the summary as the first report and log the write as a report
        // history entry.
        assertEquals("完成泵站基础施工", project.getJSONArray("reports").getJSONObject(0).getString("summary"))
        assertEquals("report", project.getJSONArray("history").getJSONObject(0).getString("action"))
    }
}
