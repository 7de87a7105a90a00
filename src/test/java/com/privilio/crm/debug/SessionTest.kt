/*
 * Each test changes the server's behaviour (mobile sessions off, access tokens expired, sessions
 * revoked). It then checks the screen together with tokenStore's auth mode and tokens.
 */
package com.privilio.crm.debug

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The rules the log-in and the session rest on. */
class SessionTest : AppTest() {
    @Test fun withoutTheMobileEndpointTheCookieSessionIsUsed() {
        // With the mobile session endpoint off, login falls back to cookie mode.
        server.mobileSessions = false
        login()
        assertEquals("cookie", tokenStore.authMode)
        waitFor("待接收任务 0")
    }

    @Test fun aWrongPasswordShowsTheServersErrorAndStaysOnLogin() {
        login(password = "wrong", expectHome = false)
        waitFor("用户名或密码错误")
        compose.onNodeWithText("登录 CRM").assertExists()
    }

    @Test fun anExpiredAccessTokenIsRefreshedOnceAndTheCallRepeated() {
        login()
        waitFor("逾期任务 0")
        val before = tokenStore.accessToken
        // The next call fails on the expired token. The app must refresh and repeat the call, so
        // the token changes and home loads without the login screen.
        server.expireAccessTokens()
        tap("刷新")
        eventually { tokenStore.accessToken != before }
        waitFor("待接收任务 0")
        assertNotEquals(before, tokenStore.accessToken)
        compose.onAllNodesWithText("登录 CRM").assertCountEquals(0)
    }

    @Test fun aRefusedRefreshReturnsToLogin() {
        login()
        waitFor("逾期任务 0")
        server.revokeSessions()
        tap("刷新")
        waitFor("登录 CRM")
        // A refused refresh also clears the stored refresh token.
        assertEquals(null, tokenStore.refreshToken)
    }

    @Test fun tabsAndMoreShowOnlyWhatTheModulesAllow() {
        login("service")
        waitFor("客户")
        compose.onAllNodesWithText("任务").assertCountEquals(0)
        tap("全部")
        waitFor("售后")
        compose.onAllNodesWithText("报价").assertCountEquals(0)
        compose.onAllNodesWithText("站内通知").assertCountEquals(0)
        compose.onNodeWithText("录入微信沟通").assertExists()
    }
}
