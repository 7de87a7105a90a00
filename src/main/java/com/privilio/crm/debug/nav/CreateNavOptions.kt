/*
 * Navigation options used after a customer is created: they pop the create route inclusively and
 * launch the destination single-top.
 */
package com.privilio.crm.debug.nav

import androidx.navigation.NavOptionsBuilder

internal object CreateNavOptions : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(
        builder: NavOptionsBuilder
    ) {
        builder.popUpTo("customers/create", CreatePopUpTo)
        builder.launchSingleTop = true
    }
}
