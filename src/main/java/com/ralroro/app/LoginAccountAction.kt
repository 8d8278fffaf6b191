/*
 * Callable that launches a login request for one item in the activity's lifecycleScope, which
 * cancels it when the activity is destroyed.
 */
package com.ralroro.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class LoginAccountAction(
    private val activity: PhoneActivity,
    private val item: JSONObject
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch { LoginAccountCoroutine(activity, item).execute() }
    }
}
