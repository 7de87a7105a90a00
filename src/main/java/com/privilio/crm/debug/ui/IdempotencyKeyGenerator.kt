/*
 * Returns a new random UUID string on each call, so no two calls share a key.
 */
package com.privilio.crm.debug.ui

import java.util.UUID

internal object IdempotencyKeyGenerator : () -> String {
    override fun invoke(): String =
        UUID.randomUUID().toString()
}
