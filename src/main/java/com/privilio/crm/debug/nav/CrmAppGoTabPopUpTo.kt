package com.privilio.crm.debug.nav

import androidx.navigation.PopUpToBuilder

// Saves the state of popped destinations and keeps the target destination itself.
internal object CrmAppGoTabPopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        // A later navigation with restoreState can then bring back the popped destinations' state.
        builder.saveState = true
        builder.inclusive = false
    }
}
