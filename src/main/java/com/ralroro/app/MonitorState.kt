/*
 * Immutable snapshot of monitoring screen state, where every field has a default and
 * MonitorState() means an idle, empty state.
 */
package com.ralroro.app

import android.graphics.Bitmap
import org.json.JSONArray

/**
 * Equality compares the Bitmap and JSONArray fields by reference.
 */
data class MonitorState(val taskId: String? = null, val taskState: String = "", val retryCount: Int = 0, val lastError: String? = null, val challengeKind: String? = null, val challengeId: String? = null, val qrBitmap: Bitmap? = null, val pageBitmap: Bitmap? = null, val shotGeneratedAt: String? = null, val shotExpiresAt: String? = null, val accounts: JSONArray? = null, val tasks: JSONArray? = null, val statusMessage: String = "", val monitoring: Boolean = false)
