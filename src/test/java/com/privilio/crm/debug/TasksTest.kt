/*
 * Exercises the task screens end to end. Each test seeds tasks with newTask(title, creator,
 * assignee, extra fields), logs in as creator or assignee, and acts through the UI. It then reads
 * the server's task rows, notifications and stored files. Activities the app starts for a result
 * (document picker, camera, speech recogniser) are answered through Robolectric's shadow of the
 * activity. Opened files are checked through the next started activity.
 */
package com.privilio.crm.debug

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.crmserver.newTask

/** Tasks: the list, my tasks, the detail with its actions, create with voice fill, and notifications, through MainActivity. */
class TasksTest : AppTest() {
    /**
     * The tests treat u1 as the account of the default login() and u2 as the one behind
     * login("sales").
     */
    private val manager get() = server.account("u1")
    private val sales get() = server.account("u2")

    /**
     * The single node that can scroll to a child, the task list; onNode fails if there are none or
     * several.
     */
    private fun list() = compose.onNode(hasScrollToNodeAction())

    /** Logs in, opens the 任务 tab and the task with this title from the list. */
    private fun openTask(title: String, username: String = "manager") {
        login(username)
        tasksTab()
        waitFor(title)
        tap(title)
        // The detail shows the "状态：" line once loaded, so later taps act on a loaded task.
        waitFor("状态：", substring = true)
    }

    /** The 任务 tab shows once the user's modules are known. */
    private fun tasksTab() {
        waitFor("任务")
        tap("任务")
    }

    /** Opens the create form from the task list and waits until it has loaded. */
    private fun createForm() {
        tap("新建任务")
        // The content field is disabled while the form loads, so waiting for it to be enabled
        // keeps later typing from being lost.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("任务内容") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Answers the activity started for a result (document picker, speech recogniser) with this data. */
    private fun answer(data: Intent) {
        // Precondition: the UI must already have started an activity for a result, or started is
        // null here.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun task(id: String) = server.find("tasks", id)

    private fun notices(userId: String) = server.rows("notifications").filter { it.getString("user_id") == userId }

    @Test fun theListFiltersPagesAndOpensATask() {
        server.newTask("逾期回访", manager, sales, JSONObject().put("due_date", "2020-01-01"))
        (1..10).forEach { server.newTask("巡检任务 $it", manager, sales) }
        server.newTask("已完成的任务", manager, sales, JSONObject().put("status", "已完成"))
        login()
        tasksTab()
        waitFor("巡检任务 10")
        // 11 unfinished tasks, 10 a page: the oldest comes with the next page.
        list().performScrollToNode(hasText("加载更多"))
        tap("加载更多")
        waitFor("逾期回访")
        list().performScrollToIndex(0)
        tap("已超期")
        // The filter has taken effect once the non-overdue tasks leave the list. The finished task
        // never shows in either state.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("巡检任务 10").fetchSemanticsNodes().isEmpty() }
        waitFor("逾期回访")
        compose.onAllNodesWithText("已完成的任务").assertCountEquals(0)
        tap("逾期回访")
        waitFor("截止日期：2020-01-01")
    }

    @Test fun myTasksListsOnlyTheUsersOwnTasksPendingFirst() {
        server.newTask("经理待接收", sales, manager)
        server.newTask("经理处理中", sales, manager, JSONObject().put("status", "处理中"))
        server.newTask("销售的任务", manager, sales)
        login()
        tap("全部")
        tap("我的任务")
        waitFor("经理处理中")
        compose.onAllNodesWithText("销售的任务").assertCountEquals(0)
        // Pending-first order is checked by position: the task still to be accepted must sit above
        // the one in progress.
        val pending = compose.onNodeWithText("经理待接收").fetchSemanticsNode().boundsInRoot.top
        assertTrue(pending < compose.onNodeWithText("经理处理中").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test fun theAssigneeAcceptsATaskAndItsCreatorIsNotified() {
        val id = server.newTask("安装调试", manager, sales).getString("id")
        openTask("安装调试", "sales")
        tap("接收任务")
        // After accepting, the detail shows 处理中 and an accepted-by line with the assignee's
        // display name.
        waitFor("状态：处理中")
        waitFor("李销售 已于", substring = true)
        assertEquals("李销售", task(id).getString("accepted_by_name"))
        // One accept is expected to move revision to 2 and send the creator (u1) a task.accepted
        // notice.
        assertEquals(2, task(id).getInt("revision"))
        assertEquals(listOf("task.accepted"), notices("u1").map { it.getString("type") })
    }

    @Test fun aStaleRevisionIsRefusedAndShown() {
        val id = server.newTask("安装调试", manager, sales).getString("id")
        openTask("安装调试", "sales")
        // Changed on the server after the detail loaded, so the accept carries an old revision and
        // is refused. The status stays 待处理 both on the server and on screen.
        task(id).put("revision", 7)
        tap("接收任务")
        waitFor("记录已被他人修改，请刷新后重试")
        assertEquals("待处理", task(id).getString("status"))
        compose.onNodeWithText("状态：待处理").assertExists()
    }

    @Test fun theAssigneeReportsProgress() {
        val id = server.newTask("更换滤网", manager, sales, JSONObject().put("status", "处理中")).getString("id")
        openTask("更换滤网", "sales")
        type("工作总结", "已拆下旧滤网")
        // Typed as text, stored as the integer progress_percent 60 in the first entry of
        // task_reports.
        type("进度（%）", "60")
        tap("提交进度")
        waitFor("进度已提交")
        waitFor("已拆下旧滤网", substring = true)
        val report = task(id).getJSONArray("task_reports").getJSONObject(0)
        assertEquals("已拆下旧滤网", report.getString("summary"))
        assertEquals(60, report.getInt("progress_percent"))
    }

    @Test fun theAssigneeCompletesWithResultAndFileAndTheFileOpens() {
        // With acceptance_required set, submitting the completion is expected to leave the task at
        // 待验收.
        val id = server.newTask("更换压缩机", manager, sales, JSONObject().put("status", "处理中").put("acceptance_required", true)).getString("id")
        openTask("更换压缩机", "sales")
        type("处理结果", "压缩机已更换")
        tap("上传完成图片、视频或文档（0/5）")
        val uri = Uri.parse("content://test.docs/report.txt")
        // Gives the picked content URI a body the app can read and upload. The server then stores
        // those bytes under the attachment's id.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("现场记录".toByteArray()))
        answer(Intent().setData(uri))
        waitFor("report.txt")
        tap("提交完成")
        waitFor("状态：待验收")
        assertEquals("压缩机已更换", task(id).getJSONObject("completion_submission").getString("result"))
        val attachment = task(id).getJSONArray("attachments").getJSONObject(0)
        assertEquals("现场记录", String(server.files.getValue(attachment.getString("id"))))
        // Drains activities already started, so the one checked next is the one opened by tapping
        // the attachment.
        while (shadowOf(compose.activity).nextStartedActivity != null) Unit
        tap("完成凭证 · report.txt")
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file opens through the app's own FileProvider authority, from a copy in
        // cacheDir/task-attachments holding the uploaded text.
        assertEquals("${compose.activity.packageName}.fileprovider", view.data!!.authority)
        assertEquals("现场记录", File(compose.activity.cacheDir, "task-attachments").listFiles()!!.single().readText())
    }

    @Test fun theCreatorApprovesOneSubmissionAndReturnsAnother() {
        val submitted = JSONObject().put("status", "待验收").put("acceptance_required", true).put("completion_submission", JSONObject().put("result", "已完成"))
        val first = server.newTask("验收甲", manager, sales, submitted).getString("id")
        // A copy made through the JSON text, so the second task gets its own objects, including
        // completion_submission, instead of sharing the first's.
        val second = server.newTask("验收乙", manager, sales, JSONObject(submitted.toString())).getString("id")
        openTask("验收甲")
        tap("审批通过")
        waitFor("状态：已完成")
        tap("\u2039")
        waitFor("验收乙")
        tap("验收乙")
        waitFor("状态：待验收")
        type("验收意见", "缺少现场照片")
        tap("退回")
        waitFor("状态：处理中")
        assertEquals("已完成", task(first).getString("status"))
        val returned = task(second).getJSONArray("acceptance_history").getJSONObject(0)
        // Returning records the decision and the typed reason in acceptance_history and puts the
        // task back at 处理中.
        assertEquals("退回" to "缺少现场照片", returned.getString("decision") to returned.getString("reason"))
    }

    @Test fun theCreatorAcknowledgesACompletionNotice() {
        val id = server.newTask("季度巡检", manager, sales, JSONObject().put("status", "已完成").put("completion_notice_at", server.now())
            .put("completion_notice_read_at", JSONObject.NULL)).getString("id")
        login()
        tasksTab()
        waitFor("通知 1")
        tap("通知 1")
        waitFor("季度巡检")
        tap("季度巡检")
        waitFor("确认完成通知")
        tap("确认完成通知")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("确认完成通知").fetchSemanticsNodes().isEmpty() }
        assertTrue(task(id).getString("completion_notice_read_at").isNotBlank())
    }

    @Test fun aTaskIsTransferredToAnotherAssignee() {
        val id = server.newTask("设备移机", manager, sales).getString("id")
        openTask("设备移机")
        tap("转交任务")
        tap("选择新负责人")
        tap("张工")
        type("原因", "李销售出差")
        tap("确定")
        waitFor("已转交给 张工")
        waitFor("负责人：张工")
        // The transfer sets assigned_to to u3 and sends u3 a notice for this task's id.
        assertEquals("u3", task(id).getString("assigned_to"))
        assertEquals(listOf(id), notices("u3").map { it.getString("entity_id") })
    }

    @Test fun theCreatorEditsATask() {
        val id = server.newTask("旧标题", manager, sales).getString("id")
        openTask("旧标题")
        tap("修改任务")
        compose.onNodeWithText("任务标题").performTextReplacement("新标题")
        tap("保存修改")
        waitFor("任务已修改")
        waitFor("新标题")
        assertEquals("新标题", task(id).getString("title"))
        assertEquals("edit", task(id).getJSONArray("history").let { it.getJSONObject(it.length() - 1).getString("action") })
    }

    @Test fun aTaskIsCreatedForACustomerAndAssigneeAndOpens() {
        server.rows("customers").add(JSONObject().put("id", "c1").put("name", "华东制冷"))
        server.rows("customers").add(JSONObject().put("id", "c2").put("name", "华南机电"))
        login()
        tasksTab()
        createForm()
        type("任务内容", "空调不制冷，上门检修")
        // The search term matches only the first customer's name, so the other must not be listed.
        type("客户（可选）", "华东")
        tap("搜索客户")
        waitFor("华东制冷")
        compose.onAllNodesWithText("华南机电").assertCountEquals(0)
        tap("华东制冷")
        tap("负责人")
        tap("李销售 · sales")
        // The form's only toggleable control, scrolled into view and ticked before 验收标准 is typed.
        // The created task stores that text as acceptance_criteria.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        type("验收标准", "恢复制冷")
        tap("创建任务")
        waitFor("状态：待处理")
        val created = server.rows("tasks").single()
        assertEquals(listOf("空调不制冷，上门检修", "华东制冷", "u2", "恢复制冷"), listOf("title", "customer_name", "assigned_to", "acceptance_criteria").map { created.getString(it) })
        assertEquals(listOf("task.assigned"), notices("u2").map { it.getString("type") })
    }

    @Test fun aCameraPhotoIsAddedToANewTaskAndStored() {
        login()
        tasksTab()
        createForm()
        type("任务内容", "现场拍照")
        tap("负责人")
        tap("李销售 · sales")
        tapWhenEnabled("拍照添加附件")
        // The camera app's part: it writes the photo to the output it was given and answers OK.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        val photo = "camera jpeg".toByteArray()
        // EXTRA_OUTPUT holds the URI the app handed to the camera. The bytes written there are
        // what the server must end up storing.
        compose.activity.contentResolver.openOutputStream(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { it.write(photo) }
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        waitFor("camera-", substring = true)
        tap("创建任务")
        waitFor("状态：待处理")
        val attachment = server.rows("tasks").single().getJSONArray("attachments").getJSONObject(0)
        assertEquals("camera jpeg", String(server.files.getValue(attachment.getString("id"))))
    }

    @Test fun voiceFillsTheCreateForm() {
        login()
        tasksTab()
        createForm()
        tap("语音添加任务")
        // A single recognised phrase. The app parses an assignee out of it, shown after "执行人：",
        // and fills the form only on 确认填入.
        answer(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("安排李销售处理空调报修")))
        waitFor("执行人：李销售")
        tap("确认填入")
        waitFor("安排李销售处理空调报修")
        waitFor("李销售")
    }

    @Test fun notificationsListMarkReadAndOpenTheirTask() {
        server.newTask("第一项", manager, sales)
        server.newTask("第二项", manager, sales)
        login("sales")
        tap("全部")
        tap("站内通知")
        // Each assignment left one unread notice for sales, so the header counts 2.
        waitFor("站内通知 · 未读 2")
        compose.onNodeWithText("任务分派 · 第一项").assertExists()
        // The first 已读 marks one notice read, and the server then has exactly one with read_at
        // set.
        compose.onAllNodesWithText("已读")[0].performScrollTo().performClick()
        waitFor("站内通知 · 未读 1")
        assertEquals(1, notices("u2").count { !it.isNull("read_at") })
        compose.onAllNodesWithText("查看任务")[0].performScrollTo().performClick()
        waitFor("状态：待处理")
        compose.onNodeWithText("第二项").assertExists()
    }

    @Test fun aNotificationTapOpensItsTaskOnlyForTheSameAccount() {
        val id = server.newTask("夜间巡检", sales, manager).getString("id")
        login()
        fun tapNotification(userId: String) = compose.runOnUiThread {
            // The account key the extras carry: lowercase hex SHA-256 of "<server url>|<user id>",
            // two hex digits per byte, 64 characters.
            val account = MessageDigest.getInstance("SHA-256").digest("${server.url}|$userId".toByteArray()).joinToString("") { "%02x".format(it) }
            // The activity's own launch intent with the extras, so the rule still knows its activity.
            val intent = Intent(compose.activity.intent).putExtra("task_id", id).putExtra("task_account", account)
            // onNewIntent is protected on Activity, hence the reflective call, made on the UI
            // thread.
            ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, compose.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        }
        tapNotification("u2")
        // The app removes task_id from its intent once handled. For another account's key (u2) it
        // opens nothing and stays on 工作台.
        compose.waitUntil(10_000) { compose.activity.intent.getStringExtra("task_id") == null }
        compose.onAllNodesWithText("状态：待处理").assertCountEquals(0)
        compose.onNodeWithText("工作台").assertExists()
        tapNotification("u1")
        waitFor("状态：待处理")
        compose.onNodeWithText("夜间巡检").assertExists()
    }
}
