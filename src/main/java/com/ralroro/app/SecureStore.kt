package com.ralroro.app

import android.content.Context

/**
 * The pairing token lives in the app's private "wxzd" preferences under "token", the key that
 * MainActivity reads and writes too, so both screens and InboxJobService share one pairing.
 */
object SecureStore {
    private fun prefs(context: Context) = context.getSharedPreferences("wxzd", Context.MODE_PRIVATE)
    fun token(context: Context): String? = prefs(context).getString("token", null)
    fun save(context: Context, token: String) = prefs(context).edit().putString("token", token).apply()
    /** Removes the token only; the saved address and selection stay. */
    fun clear(context: Context) = prefs(context).edit().remove("token").apply()
}
