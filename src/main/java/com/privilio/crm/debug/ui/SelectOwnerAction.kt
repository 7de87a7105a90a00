/*
 * When invoked, sets the owner state to this assignable user's id, replacing any earlier choice.
 */
package com.privilio.crm.debug.ui

import androidx.compose.runtime.MutableState
import com.privilio.crm.debug.data.CrmApi

internal class SelectOwnerAction(
    private val user: CrmApi.AssignableUser,
    private val owner: MutableState<String?>
) : () -> Unit {
    override fun invoke() { setOwner(owner, user.id) }
}
