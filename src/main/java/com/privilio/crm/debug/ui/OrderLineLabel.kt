package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class OrderLineLabel(
    private val x: JSONObject,
    private val i: Int
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        Text(orderLineText(x, i))
    }
}

// A missing product falls back to a 1-based row label; a missing quantity shows as empty.
internal fun orderLineText(x: JSONObject, i: Int) = x.optString("product", "订单行 ${i + 1}") + " · 数量 " + x.optString("quantity")
