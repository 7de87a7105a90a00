/*
 * Turns a regex match into the exact text it matched, for use as a transform function.
 */
package com.privilio.crm.debug.ui

import kotlin.text.MatchResult

internal object MatchResultValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value
}
