/*
 * Holds the opportunity form's editable text fields as Compose state. restore fills them from
 * JSON, reading either the plain keys or the canonical hundredths keys, and json writes them back
 * under the plain keys. validate returns the first error message, or null when the fields pass.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.math.BigDecimal
import org.json.JSONObject

class OpportunityFields {
    var amount by mutableStateOf("")
    var currency by mutableStateOf("")
    var probability by mutableStateOf("")
    var closeDate by mutableStateOf("")
    var requirements by mutableStateOf("")
    var competition by mutableStateOf("")

    /**
     * Missing or JSON-null keys become an empty string rather than the text "null".
     */
    private fun text(obj: JSONObject, key: String): String = if (obj.isNull(key)) "" else obj.optString(key)

    // Canonical values are stored in hundredths (cents, basis points); shift back to whole units.
    private fun decimal(obj: JSONObject, key: String): String =
        text(obj, key).toBigDecimalOrNull()?.movePointLeft(2)?.toPlainString().orEmpty()

    /**
     * With canonical set, 12345 cents becomes "123.45"; unparseable values become "".
     */
    fun restore(value: JSONObject, canonical: Boolean = false) {
        amount = if (canonical) decimal(value, "expected_amount_cents") else text(value, "expected_amount")
        probability = if (canonical) decimal(value, "probability_bps") else text(value, "probability")
        currency = text(value, "currency")
        closeDate = text(value, "expected_close_date")
        requirements = text(value, "requirements")
        competition = text(value, "competition")
    }

    fun json(): JSONObject = JSONObject()
        .put("expected_amount", amount.trim())
        .put("currency", currency)
        .put("probability", probability.trim())
        .put("expected_close_date", closeDate.trim())
        .put("requirements", requirements)
        .put("competition", competition)

    // The amount in cents must not exceed 2^53 - 1.
    fun validate(): String? = when {
        // A non-blank amount needs digits with up to two decimals and at most 9007199254740991
        // cents, so "90071992547409.92" fails.
        amount.isNotBlank() && !amount.matches(Regex("[0-9]+(\\.[0-9]{1,2})?")) || amount.isNotBlank() && (amount.toBigDecimalOrNull()?.movePointRight(2)?.compareTo(BigDecimal("9007199254740991")) ?: 1) > 0 ->
            "预计金额应为非负数，最多两位小数"
        // Currency is only required once an amount is entered.
        amount.isNotBlank() && currency !in listOf("CNY", "USD", "EUR") -> "填写金额时请选择币种"
        // Probability uses the same format, capped at 100, so "100.01" fails.
        probability.isNotBlank() && (!probability.matches(Regex("[0-9]+(\\.[0-9]{1,2})?")) || (probability.toBigDecimalOrNull()?.compareTo(BigDecimal(100)) ?: 1) > 0) ->
            "成交概率应在 0–100 之间，最多两位小数"
        else -> null
    }
}
