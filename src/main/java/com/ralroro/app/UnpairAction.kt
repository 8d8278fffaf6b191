/*
 * Launches the unpair sequence in the activity's lifecycleScope when invoked.
 */
package com.ralroro.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class UnpairAction(
    private val activity: PhoneActivity
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch { UnpairCoroutine(activity).execute() }
    }
}
