/*
 * Composable heading whose text depends on kind: one title for "cases", another otherwise.
 */
package com.privilio.crm.debug.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class KindTitle(val kind: String) {
    @Composable
    operator fun invoke() {
        Text(
            if (kind == "cases") "处理结果 / 审核说明 *"
            else "处理说明 / 原因"
        )
    }
}
