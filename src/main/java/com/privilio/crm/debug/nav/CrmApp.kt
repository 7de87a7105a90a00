/*
 * Hosts the app's root composable, which keeps a login flag in a MutableState and shows
 * LoginScreen until that flag becomes true. Once logged in, it shows a Scaffold whose bottom bar
 * and NavHost share one NavHostController. Three LaunchedEffects are keyed on the login flag: one
 * routes pending WeChat shares, one reloads the current user, and one checks a task-notification
 * intent before navigating. The current user's modules decide, through crmAppAllowed, whether the
 * customers and tasks tabs appear. Setting the flag to false, from the CrmApi expiry callback or
 * from forceLogout, brings the login screen back on the next recomposition.
 */
package com.privilio.crm.debug.nav

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Task
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.data.TokenStore
import com.privilio.crm.debug.notifications.TaskEventWorker
import com.privilio.crm.debug.ui.LoginScreen
import com.privilio.crm.debug.ui.WechatShare
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val statusArgs = listOf(navArgument("status") { })

internal val nameArgs = listOf(navArgument("name") { })

// 当前身份是否可见某模块：身份未知不可见，modules==null 全可见
internal fun crmAppAllowed(currentUser: MutableState<CrmApi.CurrentUser?>, module: String): Boolean {
    // Example: modules ["customers"] gives true for "customers" and false for "tasks". Modules
    // null gives true for both, and a null user gives false for both.
    val user = currentUser.value
    return user != null && (user.modules?.contains(module) ?: true)
}

internal fun forceLogout(api: CrmApi, loggedIn: MutableState<Boolean>) {
    // The logout request runs off the main thread. A failed logout call is ignored so the user is
    // always returned to the login screen.
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { api.logout() }
        // The flag is written back on Main so the Compose state change happens on the UI thread,
        // after the IO work has finished.
        withContext(Dispatchers.Main) { loggedIn.value = false }
    }
}

internal fun crmAppGoTab(nav: NavHostController, route: String) {
    // Destinations above "home" are popped, so switching tabs does not grow the back stack, and
    // launchSingleTop stops a repeat tap from stacking a duplicate.
    nav.navigate(route) {
        popUpTo("home", CrmAppGoTabPopUpTo)
        launchSingleTop = true
        restoreState = route != "home"  // "home" 路由不恢复保存的状态
    }
}

/** 登录门禁 + 底部导航 shell：未登录显示 LoginScreen，loggedIn 状态变化即时切换；
 *  已登录显示 首页/客户/任务/全部 四个 tab。 */
@Composable
fun CrmApp(
    taskIntent: Pair<String, String>? = null,
    onTaskIntentConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // The application context lets the remembered store avoid holding the Activity, and the login
    // flag starts from what the store reports at first composition.
    val tokenStore = remember { TokenStore(context.applicationContext) }
    val loggedInState = remember { mutableStateOf(tokenStore.isLoggedIn) }
    var loggedIn by loggedInState
    // 会话失效时回调置 loggedIn=false，外层 if(!loggedIn) 即时切回 LoginScreen
    val api = remember { CrmApi(tokenStore) { loggedIn = false } }
    val navController = rememberNavController()
    // 有待处理的微信分享就导航到 wechat-entry。serial 进 key：同一内容连续分享也能每次都触发。
    LaunchedEffect(loggedIn, WechatShare.serial.value) {
        if (loggedIn && WechatShare.serial.value > 0) {
            navController.navigate("wechat-entry") { launchSingleTop = true }
        }
    }
    // The state object itself is kept because crmAppAllowed and CrmNavGraph take the MutableState
    // rather than a snapshot value.
    val currentUserState = remember { mutableStateOf<CrmApi.CurrentUser?>(null) }
    var currentUser by currentUserState
    // 登录后拉一次身份，用 modules 收紧底部导航 tab。modules==null(未知)=全显示；
    // 身份未取到(加载中或查询失败)时不显示客户/任务 tab。
    LaunchedEffect(loggedIn) {
        // This is cleared first so a logout or a fresh login never shows the previous user's tabs
        // while the new identity loads.
        currentUser = null
        if (!loggedIn) return@LaunchedEffect
        // While logged in, task events are polled for system notifications.
        TaskEventWorker.start(context)
        try { currentUser = withContext(Dispatchers.IO) { api.currentUser() } } catch (_: Exception) {}
    }
    // 任务通知带来的 (任务 id, account)：已登录后按 baseUrl+当前用户 id 的 SHA-256 与通知 account
    // 比对，匹配才跳转，不匹配不跳；无论匹配与否都 consume，不让一条过期 intent 常驻。
    LaunchedEffect(loggedIn, taskIntent) {
        if (!loggedIn || taskIntent == null) return@LaunchedEffect
        try {
            // The user is fetched again here instead of being read from currentUserState, which
            // may still be null while the other effect loads.
            val me = withContext(Dispatchers.IO) { api.currentUser() }
            // The string baseUrl + "|" + id is hashed, and each byte is printed as two lowercase
            // hex digits, giving 64 characters to compare with the intent's second element.
            val currentAccount = MessageDigest.getInstance("SHA-256")
                .digest("${tokenStore.baseUrl}|${me.id}".toByteArray())
                .joinToString("") { "%02x".format(it) }
            if (currentAccount == taskIntent.second) {
                // personal-items 跳列表；其余按任务 id 跳详情
                val route = if (taskIntent.first == "personal-items") "personal-items"
                    else "tasks/${Uri.encode(taskIntent.first)}"
                navController.navigate(route) { launchSingleTop = true }
            }
        } catch (_: Exception) {
            // 解析不了账号/导航失败就降级不跳(和点通知进普通列表无区别)
        } finally {
            onTaskIntentConsumed()
        }
    }
    // Returning here keeps the Scaffold and NavHost out of the composition until the login
    // callback sets the flag.
    if (!loggedIn) {
        LoginScreen(api, tokenStore) { loggedIn = true }
        return
    }

    // 已登录:底部导航 Tab.
    val tabs = listOf(
        Triple("home", "首页", Icons.Filled.Home),
        Triple("customers", "客户", Icons.Filled.People),
        Triple("tasks", "任务", Icons.Filled.Task),
        Triple("more", "全部", Icons.Filled.List),
    ).filter { (route) ->
        (route != "customers" && route != "tasks") ||
            crmAppAllowed(currentUserState, if (route == "customers") "customers" else "tasks")
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is null before the graph has a destination, which keeps the bottom bar hidden.
    val current = backStackEntry?.destination?.route
    // 只在四个一级 tab 页显示底部导航
    val showBottomBar = current == "home" || current == "customers" || current == "tasks" || current == "more"

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar {
                    tabs.forEach { (route, label, icon) ->
                        NavigationBarItem(
                            selected = current == route,
                            onClick = { crmAppGoTab(navController, route) },
                            icon = { Icon(icon, contentDescription = label) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        val graph = remember(api, navController) { CrmNavGraph(api, loggedInState, navController, currentUserState) }
        // The start destination "home" is the same route that crmAppGoTab pops back to.
        NavHost(navController, "home", Modifier.padding(padding), builder = graph)
    }
}
