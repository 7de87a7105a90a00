package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed text labels held once. The RowScope receiver matches the content-slot type of Material 3
 * buttons.
 */
internal object TaskVoiceInputLambdas {
  internal val lambda1: @Composable() (RowScope.() -> Unit) = { Text("使用输入法语音 / 打字") }
  internal val lambda2: @Composable() (RowScope.() -> Unit) = { Text("从任务内容提取负责人、期限和客户") }
  internal val lambda3: @Composable() (RowScope.() -> Unit) = { Text("确认填入") }
  internal val lambda4: @Composable() (RowScope.() -> Unit) = { Text("取消") }
}
