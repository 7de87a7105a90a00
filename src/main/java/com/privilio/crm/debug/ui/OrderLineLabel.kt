/*
 * Builds a one-line text for an order line from its JSON object and shows it as row content.
 */
package com.privilio.crm.debug.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class OrderLineLabel(
    private val line: JSONObject,
    private val index: Int
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        Text(orderLineText(line, index))
    }
}

/**
 * The numbered fallback is used only when product is absent or null, not when it is empty; index 0
 * gives 订单行 1.
 */
internal fun orderLineText(line: JSONObject, index: Int) = line.optString("product", "订单行 ${index + 1}") + " · 数量 " + line.optString("quantity")
