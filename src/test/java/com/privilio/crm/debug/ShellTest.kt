/*
 * Covers the app shell. Login lands on home with its tabs in bearer mode, and home counts come
 * from server rows. The More menu opens its destinations, and logout revokes the session.
 */
package com.privilio.crm.debug

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import stubs.crmserver.newTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Log in, Home, More and log out, through MainActivity against the stand-in server. */
class ShellTest : AppTest() {
    @Test fun logInShowsHomeWithTheTabs() {
        login()
        waitFor("客户")
        compose.onNodeWithText("首页").assertExists()
        compose.onNodeWithText("任务").assertExists()
        compose.onNodeWithText("全部").assertExists()
        // Bearer is the mode when the mobile endpoint is available, the counterpart of the cookie
        // case.
        assertEquals("bearer", tokenStore.authMode)
    }

    @Test fun homeShowsPendingTasksAndCountsOfStoredRecords() {
        val manager = server.account("u1")
        val sales = server.account("u2")
        // Two tasks are assigned to the manager, one with a past due date, and one to sales. Home
        // should show 2 pending and 1 overdue, and hide the third.
        server.newTask("回访华东客户", sales, manager)
        server.newTask("准备季度报价", sales, manager, JSONObject().put("due_date", "2020-01-01"))
        server.newTask("别人的任务", manager, sales)
        // Two quotes at 待审批 count as 2. The closed case leaves 待处理售后 at 0.
        server.rows("quotes").add(JSONObject().put("id", "q1").put("status", "待审批"))
        server.rows("quotes").add(JSONObject().put("id", "q2").put("status", "待审批"))
        server.rows("cases").add(JSONObject().put("id", "c1").put("status", "已关闭"))
        login()
        waitFor("逾期任务 1")
        compose.onNodeWithText("待接收任务 2").assertExists()
        compose.onNodeWithText("回访华东客户").assertExists()
        compose.onNodeWithText("准备季度报价 · 截止 2020-01-01").assertExists()
        compose.onAllNodesWithText("别人的任务").assertCountEquals(0)
        compose.onNodeWithText("待批报价 2").assertExists()
        compose.onNodeWithText("待处理售后 0").assertExists()
    }

    @Test fun moreOpensItsDestination() {
        login()
        tap("全部")
        waitFor("退出当前账号")
        tap("工作台")
        waitFor("待接收任务 0")
    }

    @Test fun logoutReturnsToLoginAndRevokesTheSession() {
        login()
        val token = tokenStore.accessToken!!
        tap("全部")
        waitFor("退出登录")
        tap("退出登录")
        waitFor("登录 CRM")
        // Logout must both revoke the token on the server and clear it locally.
        assertTrue(server.isRevoked(token))
        assertEquals(null, tokenStore.accessToken)
    }
}
