package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * One shared label instance. The text is constant, so its reference never changes.
 */
internal object WechatEntryScreenLambda11 {
  internal val lambda1: @Composable() (RowScope.() -> Unit) = {
    androidx.compose.material3.Text("确认上传附件")
  }
}
