/*
 * An empty callback that does nothing each time it is invoked.
 */
package com.privilio.crm.debug.ui

internal val PlansScreenNoOp: () -> Unit = {}
