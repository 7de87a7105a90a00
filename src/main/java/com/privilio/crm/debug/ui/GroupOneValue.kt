/*
 * Returns the text of the first capture group of a regex match.
 */
package com.privilio.crm.debug.ui

import kotlin.text.MatchResult

internal val GroupOneValue: (MatchResult) -> String = { it.groupValues[1] }
