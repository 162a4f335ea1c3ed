/*
 * Keeps one thread-safe event list per debug section and notifies every registered listener after
 * each record. The panel reads a section through its list function and redraws on onDataChanged.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.util.concurrent.CopyOnWriteArrayList

/** Told when the debug data changes. */
interface DebugDataListener {
    /**
     * Called on whichever thread recorded the event or called refresh.
     */
    fun onDataChanged()
}

/** The debug panel's tabs. */
enum class DebugSection { ANALYTICS, NETWORK, ADS }

/** One recorded event, as the debug panel lists it. */
data class DebugItem(val title: String)

/**
 * What the premium library records for its debug panel (analytics events, network calls, ad
 * events), each section oldest first; the panels registered here hear of each change.
 */
class DebugDataManager {
    /**
     * There is one list per enum entry, so getValue never misses. Copy-on-write lists let events
     * be added from any thread while a panel reads.
     */
    private val sections = DebugSection.entries.associateWith { CopyOnWriteArrayList<DebugItem>() }
    private val listeners = CopyOnWriteArrayList<DebugDataListener>()

    /**
     * Returns a copy, so the caller's list does not change with later records.
     */
    fun analyticsList(): List<DebugItem> = sections.getValue(DebugSection.ANALYTICS).toList()

    fun networkList(): List<DebugItem> = sections.getValue(DebugSection.NETWORK).toList()

    fun adsList(): List<DebugItem> = sections.getValue(DebugSection.ADS).toList()

    fun record(section: DebugSection, title: String) {
        sections.getValue(section) += DebugItem(title)
        // Each record notifies all listeners at once: three records give three onDataChanged
        // calls.
        refresh()
    }

    fun register(listener: DebugDataListener) {
        listeners += listener
    }

    fun unregister(listener: DebugDataListener) {
        listeners -= listener
    }

    /** Has every registered panel read its list again. */
    fun refresh() = listeners.forEach { it.onDataChanged() }

    /** Opens the system's settings page of this app. */
    fun openSettings(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
