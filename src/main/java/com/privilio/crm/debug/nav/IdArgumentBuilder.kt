package com.privilio.crm.debug.nav

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType

/**
 * Declares an id argument as a string, which the routes read with getString.
 */
internal object IdArgumentBuilder : (NavArgumentBuilder) -> Unit {
    override fun invoke(builder: NavArgumentBuilder) {
        builder.type = NavType.StringType
    }
}

/** The kind argument (quotes, cases, ...) is a string as well. */
internal val KindArgumentBuilder: (NavArgumentBuilder) -> Unit = IdArgumentBuilder
