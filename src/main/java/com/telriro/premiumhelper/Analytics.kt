/*
 * Sends each library event both to Logcat under one tag and to the debug data's Analytics section,
 * as the event name followed by the Bundle's text. The server-driven helpers build named events
 * with fixed parameter keys.
 */
package com.telriro.premiumhelper

import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugDataManager
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugSection

/**
 * The premium library's events; with no analytics service in the app, they go to the log and to
 * the debug panel's Analytics list.
 */
class Analytics(private val debugData: DebugDataManager) {
    fun logEvent(name: String, params: Bundle = Bundle()) {
        Log.i(TAG, "$name $params")
        debugData.record(DebugSection.ANALYTICS, "$name $params")
    }

    fun onServerDrivenUiLoaded(locale: String, durationMs: Long, urlPrefix: String, isFallback: Boolean) {
        logEvent(
            "server_driven_ui_loaded",
            bundleOf("locale" to locale, "duration_ms" to durationMs, "url_prefix" to urlPrefix, "is_fallback" to isFallback)
        )
    }

    fun onServerDrivenUiLoadFailed(e: Exception) {
        // Only the exception's toString() text is kept, not its stack trace.
        logEvent("server_driven_ui_load_failed", bundleOf("error" to e.toString()))
    }

    private companion object {
        const val TAG = "PhAnalytics"
    }
}
