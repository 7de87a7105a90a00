/*
 * Builds the More menu as a fixed list of entries, filters it by the current user's permissions,
 * and passes the result to MoreScreen. Each entry's click handler either navigates through the
 * NavHostController or switches tabs via crmAppGoTab. Filtering maps each entry's title to a
 * permission module name and checks it with crmAppAllowed against the currentUser state. The
 * logout entry hands the api and the loggedIn state to forceLogout.
 */
package com.privilio.crm.debug.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privilio.crm.debug.data.CrmApi
import com.privilio.crm.debug.ui.MoreMenuItem
import com.privilio.crm.debug.ui.MoreScreen

/** 「更多」页菜单与点击跳转；按当前用户权限过滤菜单项。 */
@Suppress("UNUSED_PARAMETER")
class MoreRoute(
    private val nav: NavHostController,
    private val api: CrmApi,
    private val loggedIn: MutableState<Boolean>,
    private val currentUser: MutableState<CrmApi.CurrentUser?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The list is rebuilt on every recomposition, and its order here is the order shown on
        // screen.
        val allItems = listOf(
            MoreMenuItem("录入微信沟通", "粘贴文字、核对客户、添加图片文件", { nav.navigate(Routes.WECHAT_INPUT) }),
            MoreMenuItem("工作台", "首页待办与汇总", { crmAppGoTab(nav, "home") }),
            MoreMenuItem("客户", "查客户、写跟进", { crmAppGoTab(nav, "customers") }),
            MoreMenuItem("客户项目", "项目任务、成员与凭证", { nav.navigate("projects") }),
            MoreMenuItem("任务", "今天与逾期事项", { crmAppGoTab(nav, "tasks") }),
            MoreMenuItem("我的事项", "个人备忘、待办与提醒，仅本人可见", { nav.navigate("personal-items") }),
            MoreMenuItem("我的任务", "仅查看本人负责的任务", { nav.navigate("my-tasks") }),
            MoreMenuItem("站内通知", "任务分派、接收与完成通知", { nav.navigate("notifications") }),
            MoreMenuItem("报价", "全部报价列表", { nav.navigate(Routes.quotes(null)) }),
            MoreMenuItem("售后", "全部售后列表", { nav.navigate(Routes.cases(null)) }),
            MoreMenuItem("订单", "全部订单列表", { nav.navigate(Routes.orders(null)) }),
            MoreMenuItem("商机", "商机推进与下一步行动", { nav.navigate("opportunities") }),
            MoreMenuItem("询价", "客户询价与规格明细", { nav.navigate("inquiries") }),
            MoreMenuItem("计划与总结", "周计划、月计划与总结", { nav.navigate("plans") }),
            MoreMenuItem("经营分析", "经营概览与智能信号", { nav.navigate("analysis") }),
            MoreMenuItem("待批报价", "状态：待审批", { nav.navigate(Routes.quotes("待审批")) }),
            MoreMenuItem("待处理售后", "状态：待处理", { nav.navigate(Routes.cases("待处理")) }),
            MoreMenuItem("部分交付订单", "状态：部分交付", { nav.navigate(Routes.orders("部分交付")) }),
            MoreMenuItem("退出登录", "退出当前账号", {
                // Logout is delegated entirely to forceLogout, which receives the api and the
                // shared loggedIn state.
                forceLogout(api, loggedIn)
            }),
        )
        // 菜单标题对应的权限模块；无对应模块的菜单项总是显示
        val filtered = allItems.filter { item ->
            val module: String? = when (item.title) {
                "计划与总结" -> "work-plans"
                "部分交付订单" -> "orders"
                "任务" -> "tasks"
                "售后" -> "cases"
                "商机" -> "opportunities"
                "客户" -> "customers"
                "报价" -> "quotes"
                "订单" -> "orders"
                "询价" -> "inquiries"
                "客户项目" -> "projects"
                "待批报价" -> "quotes"
                "我的任务" -> "tasks"
                "站内通知" -> "tasks"
                "经营分析" -> "analytics"
                "待处理售后" -> "cases"
                else -> null
            }
            // The check keys on the exact title text. For example, 客户项目 maps to projects, so it is
            // shown only if crmAppAllowed returns true for projects, while 退出登录 maps to null and
            // is always kept. Renaming a title without updating the when block makes that entry
            // always visible.
            if (module == null) true else crmAppAllowed(currentUser, module)
        }
        // MoreScreen receives only the surviving entries, still in allItems order.
        MoreScreen(filtered)
    }
}
