/*
 * Marks the popUpTo as inclusive, so the target route itself also leaves the back stack.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.PopUpToBuilder

internal object CreatePopUpTo : Function1<PopUpToBuilder, Unit> {
    override fun invoke(
        builder: PopUpToBuilder
    ) {
        builder.inclusive = true
    }
}
