/*
 * Exercises personal items end to end. It covers listing, grouping and paging; writing an item by
 * voice with a Beijing-time reminder and a linked customer; snoozing; a delete refused for a stale
 * revision; and the local reminder alarms that PersonalAlarms arms, re-arms after boot and clears
 * on logout or a server change. It also checks how task events from the server are posted as
 * notifications. The helpers put personal_items rows in the store, open 我的事项, report a validated
 * Wi-Fi network so that queued work runs, and hand a notification's intent to the running
 * activity. Every test runs on the taller h800dp screen.
 */
package com.privilio.crm.debug

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.privilio.crm.debug.notifications.PersonalAlarms
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import stubs.crmserver.newTask
import stubs.crmserver.notify

/** Personal items with their local reminders, and task-event notifications, through MainActivity. */
@Config(qualifiers = "h800dp")
class PersonalItemsTest : AppTest() {
    private val alarms get() = compose.activity.getSystemService(AlarmManager::class.java)!!
    private val notifications get() = compose.activity.getSystemService(NotificationManager::class.java)!!

    /** Stores an open item of this user. */
    private fun item(content: String, due: Instant? = null, remind: Instant? = null, user: String = "u1"): JSONObject =
        JSONObject().put("id", "p${server.rows("personal_items").size + 1}").put("user_id", user).put("revision", 1).put("kind", "todo")
            .put("content", content).put("customer_id", JSONObject.NULL).put("customer_name", "").put("done", 0)
            .put("due_at", due?.toString() ?: JSONObject.NULL).put("remind_at", remind?.toString() ?: JSONObject.NULL)
            .also { server.rows("personal_items").add(it) }

    /** Logs in and opens 我的事项 from this tab: More (全部) or the task list (任务). */
    private fun openItems(tab: String = "全部") {
        // Each call logs in first, so it must open a test that starts at the login screen.
        login()
        waitFor(tab)
        tap(tab)
        tap("我的事项")
        waitFor("记一件事")
    }

    /** Reports a validated Wi-Fi network to WorkManager's watchers (they come as work is tracked) until the condition holds. */
    private fun connectUntil(condition: () -> Boolean) {
        val cm = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        // The capabilities that a validated, unrestricted Wi-Fi connection reports.
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The report is sent again on each poll. WorkManager registers its network watchers only
        // once work is tracked, so a single early report could reach no watcher.
        eventually { shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }; condition() }
    }

    /** Taps a posted notification: its intent's extras reach the running MainActivity, as a singleTop tap does. */
    private fun tapNotification(tag: String) {
        // Reads back, through its shadow, the Intent that the notification's PendingIntent wraps.
        // single fails unless exactly one active notification has this tag.
        val saved = shadowOf(notifications.activeNotifications.single { it.tag == tag }.notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, saved.component!!.className)
        compose.runOnUiThread {
            // The activity's own launch intent with the extras, so the rule still knows its activity.
            val intent = Intent(compose.activity.intent).putExtras(saved)
            // onNewIntent is protected on Activity, so it is called reflectively on the UI thread,
            // as a singleTop launch would deliver it.
            ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, compose.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        }
    }

    @Test fun itemsAreListedByGroupAndPageAndMarkedDoneAndReopened() {
        val now = Instant.now()
        // One overdue item, one reminding now (counted under today), one due later, 49 undated
        // items, and one belonging to u2 that must never be listed.
        val overdue = item("交季度报表", due = now.minus(Duration.ofDays(2)))
        item("今天回电话", remind = now)
        item("下周拜访", due = now.plus(Duration.ofDays(3)))
        (1..49).forEach { item("杂事 $it") }
        item("别人的事", user = "u2")
        openItems()
        waitFor("逾期 1")
        // The reminder set to now is due and unread, and the header counts it as 1.
        listOf("今天 1", "以后 1", "无日期 49", "仅本人可见 · 1 条到期未读提醒", "交季度报表", "今天回电话").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("下一页"))
        tap("下一页")
        // 杂事 49 sits on page 2, where the overdue row from page 1 no longer shows and u2's item
        // never does.
        waitFor("杂事 49")
        compose.onAllNodesWithText("交季度报表").assertCountEquals(0)
        compose.onAllNodesWithText("别人的事").assertCountEquals(0)
        // The 逾期 group shows only the overdue row, so the item due later is absent.
        tap("逾期 1")
        waitFor("交季度报表")
        compose.onAllNodesWithText("下周拜访").assertCountEquals(0)
        tap("完成")
        waitFor("逾期 0")
        // Marking the item done stores done 1, and revision goes from 1 to 2. Reopening then sets
        // done back to 0 at revision 3.
        assertEquals(1 to 2, overdue.getInt("done") to overdue.getInt("revision"))
        tap("已完成")
        waitFor("重新打开")
        tap("重新打开")
        eventually { overdue.getInt("done") == 0 }
        assertEquals(3, overdue.getInt("revision"))
    }

    @Test fun anItemIsWrittenWithVoiceAReminderTimeAndACustomerThenEdited() {
        server.rows("customers").add(JSONObject().put("id", "c1").put("name", "华东制冷"))
        server.rows("customers").add(JSONObject().put("id", "c2").put("name", "华南机电"))
        openItems()
        tap("记一件事")
        tap("语音记事项")
        // The voice button starts the speech recognizer for a result. The test answers with one
        // recognized phrase.
        val speech = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.action)
        shadowOf(compose.activity).receiveResult(speech.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("给华东制冷寄合同")))
        tapWhenEnabled("确认填入")
        waitFor("给华东制冷寄合同")
        tap("提醒")
        tap("选择北京时间")
        // The date and time pickers are platform dialogs, answered on the UI thread. Month 0 is
        // January, so the choice is 2030-01-02 at 09:30.
        compose.runOnUiThread {
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 0, 2); onClick(this, DialogInterface.BUTTON_POSITIVE) }
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30); onClick(this, DialogInterface.BUTTON_POSITIVE) }
        }
        waitFor("提醒时间（北京）：2030-01-02 09:30")
        tap("添加截止时间或关联客户")
        compose.onNodeWithText("搜索客户").performTextInput("华东")
        // The search waits out its debounce on the main looper's clock.
        compose.waitForIdle()
        // Moves the paused main looper's clock forward 350 ms so that the pending search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        waitFor("华东制冷")
        compose.onAllNodesWithText("华南机电").assertCountEquals(0)
        tap("华东制冷")
        waitFor("关联客户：华东制冷")
        tap("保存")
        waitFor("以后 1")
        // The row shows the time as entered, in Beijing time.
        waitFor("无截止时间 · 提醒 2030-01-02 09:30 · 华东制冷")
        val saved = server.rows("personal_items").single()
        // 09:30 Beijing time (UTC+8) is stored as 01:30 UTC.
        assertEquals(listOf("reminder", "给华东制冷寄合同", "c1", "华东制冷", "2030-01-02T01:30:00Z"),
            listOf("kind", "content", "customer_id", "customer_name", "remind_at").map { saved.getString(it) })
        tap("修改")
        waitFor("修改事项")
        compose.onNode(hasSetTextAction() and hasText("给华东制冷寄合同")).performTextReplacement("给华东制冷寄合同和发票")
        tap("保存")
        eventually { saved.getInt("revision") == 2 }
        // The edit changes only the content. It keeps the customer and the reminder, and revision
        // becomes 2.
        assertEquals(listOf("给华东制冷寄合同和发票", "c1", "2030-01-02T01:30:00Z"), listOf("content", "customer_id", "remind_at").map { saved.getString(it) })
    }

    @Test fun anItemIsSnoozedAndDeletedWithItsRevision() {
        val item = item("季度回访", remind = Instant.now().plus(Duration.ofDays(1)))
        openItems("任务")
        waitFor("季度回访")
        tap("延后")
        tap("1小时后")
        eventually { item.getInt("revision") == 2 }
        // 1小时后 sets remind_at about an hour after the tap. The range 55..60 minutes allows for the
        // time the test has taken since.
        assertTrue(Duration.between(Instant.now(), Instant.parse(item.getString("remind_at"))).toMinutes() in 55..60)
        // Saved elsewhere meanwhile: the delete carries the stale revision and is refused.
        item.put("revision", 5)
        tap("删除")
        // The last 删除 node is the confirm button in the dialog.
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitFor("记录已被他人修改，请刷新后重试")
        // The refused delete leaves the row, at revision 5, in place.
        assertEquals(listOf(item), server.rows("personal_items"))
        tap("取消")
        tap("刷新")
        // 刷新 reloads the row at revision 5 and clears the error, so the delete that follows
        // carries the current revision and succeeds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("记录已被他人修改，请刷新后重试").fetchSemanticsNodes().isEmpty() }
        tap("删除")
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitFor("暂无事项")
        assertTrue(server.rows("personal_items").isEmpty())
    }

    @Test fun aReminderIsArmedFiresAndItsTapOpensPersonalItemsAndLogoutClearsIt() {
        val soon = item("给客户回电")
        val later = item("周会", remind = Instant.now().plus(Duration.ofDays(1)))
        openItems()
        // Changed on the server after the list has loaded and set three seconds ahead, so the
        // alarm for it must come from a later sync.
        val at = Instant.now().plusSeconds(3)
        soon.put("remind_at", at.toString())
        // Two alarms, one for each item with a reminder, at exactly the stored times.
        connectUntil { shadowOf(alarms).scheduledAlarms.size == 2 }
        assertEquals(setOf(at.toEpochMilli(), Instant.parse(later.getString("remind_at")).toEpochMilli()), shadowOf(alarms).scheduledAlarms.map { it.triggerAtMs }.toSet())
        // Sleeps until 100 ms past the trigger before firing the alarm by hand, so wall-clock time
        // has reached it as it would on a device.
        Thread.sleep(maxOf(0, at.toEpochMilli() - System.currentTimeMillis() + 100))
        shadowOf(alarms).fireAlarm(shadowOf(alarms).scheduledAlarms.single { it.triggerAtMs == at.toEpochMilli() })
        eventually { notifications.activeNotifications.isNotEmpty() }
        val posted = notifications.activeNotifications.single()
        assertEquals("个人事项到时间了", posted.notification.extras.getString(Notification.EXTRA_TITLE))
        tap("返回")
        // Leaves 我的事项 for the screen with 退出登录, so the notification tap has to navigate back to
        // 我的事项.
        waitFor("退出登录")
        tapNotification(posted.tag)
        waitFor("记一件事")
        tap("返回")
        tap("退出登录")
        waitFor("登录 CRM")
        // Logging out cancels every armed reminder.
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
    }

    @Test fun syncRefusesAStaleGenerationOrAnotherServerABootReArmsAndAServerChangeClears() {
        val c = compose.activity
        // A stored server and token, as after a login. A sync for a different server URL is
        // refused.
        tokenStore.baseUrl = server.url
        tokenStore.accessToken = "token"
        val row = JSONObject().put("key", "a".repeat(64)).put("id", "p1").put("remind_at", Instant.now().plus(Duration.ofHours(1)).toString())
        val stale = PersonalAlarms.beginSync(c)
        // Each beginSync starts a newer generation. Once current exists, stale is outdated and its
        // sync returns false.
        val current = PersonalAlarms.beginSync(c)
        assertFalse(PersonalAlarms.sync(c, "account", server.url, stale, listOf(row)))
        assertFalse(PersonalAlarms.sync(c, "account", "https://crm.example.com", current, listOf(row)))
        // Neither refused sync armed anything.
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        assertTrue(PersonalAlarms.sync(c, "account", server.url, current, listOf(row)))
        val armed = shadowOf(alarms).scheduledAlarms.single()
        // A restart loses the alarms; the boot broadcast arms them again from what was synced.
        alarms.cancel(armed.operation!!)
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        c.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot broadcast re-arms the same trigger time from what the accepted sync stored.
        eventually { shadowOf(alarms).scheduledAlarms.map { it.triggerAtMs } == listOf(armed.triggerAtMs) }
        tokenStore.baseUrl = "https://crm.example.com"
        // Changing the base URL alone clears the armed alarm.
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
    }

    @Test fun newTaskEventsArePostedThreeByOneAndTheRestInOneSummaryAndATapOpensTheTask() {
        val manager = server.account("u1")
        val sales = server.account("u2")
        // An older task.completed event for u1. None of the four expected notifications is for it.
        server.notify("u1", server.newTask("旧的完成通知", manager, sales), "task.completed")
        (1..5).forEach { server.newTask("巡检 $it", sales, manager) }
        login()
        // Five new events produce three single notifications plus one summary, four in all.
        connectUntil { notifications.activeNotifications.size == 4 }
        val titles = notifications.activeNotifications.associate { it.notification.extras.getString(Notification.EXTRA_TITLE) to it.tag }
        // The three posted singly are 巡检 5, 4 and 3, and the remaining two are counted in the
        // summary.
        assertEquals(setOf("任务分派 · 巡检 5", "任务分派 · 巡检 4", "任务分派 · 巡检 3", "另有 2 条任务通知，请在站内通知查看"), titles.keys)
        tapNotification(titles.getValue("任务分派 · 巡检 4"))
        // The tap opens that task's detail, which shows its pending status and title.
        waitFor("状态：待处理")
        compose.onNodeWithText("巡检 4").assertExists()
    }
}
