/*
 * Runs as one no-argument action that clears the stored draft first and then calls the completion
 * callback.
 */
package com.privilio.crm.debug.ui

internal class ClearDraftAndDone(
    private val draft: PersistentDraft,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        draft.clear()
        onDone()
    }
}
