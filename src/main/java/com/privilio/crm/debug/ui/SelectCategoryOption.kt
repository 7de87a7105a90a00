/*
 * A callback that writes its one fixed option into the shared category state.
 */
package com.privilio.crm.debug.ui

internal class SelectCategoryOption(
    private val option: String,
    private val category: androidx.compose.runtime.MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        category.value = option
    }
}
