/*
 * Resumes a waiting coroutine with the first activity that starts, after removing itself from the
 * application's lifecycle callbacks so that later starts are ignored.
 */
package com.telriro.premiumhelper.consent

import android.app.Activity
import com.telriro.premiumhelper.util.ActivityLifecycleCallbacksAdapter
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ActivityStartWaiter(
    private val continuation: CancellableContinuation<Activity>,
    private val manager: ConsentManager
) : ActivityLifecycleCallbacksAdapter() {

    override fun onActivityStarted(activity: Activity) {
        // Skips a cancelled or already resumed continuation.
        if (continuation.isActive) {
            manager.application.unregisterActivityLifecycleCallbacks(this)
            continuation.resume(activity)
        }
    }
}
