/*
 * Checks that the debug panel lists analytics events recorded before it opened, then past and
 * newly shown ads once its ads tab is picked. An event is logged through PremiumHelper's analytics
 * and an ad is shown through AdManager before the panel exists, so the panel must read a record
 * kept outside itself. Every check goes through assertShows, which polls the list's laid-out rows
 * because the list updates off the main thread.
 */
package com.telriro.premiumhelper.ui.settings.secret.dialog

import android.app.Activity
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugModeDialogTest {
    /** Waits for the panel's list to show [expected] (the list diffs off the main thread). */
    private fun DebugModeDialog.assertShows(vararg expected: String) {
        val list = findViewById<RecyclerView>(R.id.rv_items)
        // Only attached children are read, so the panel needs a size and a layout first. The whole
        // ordered list is compared, so both extra and missing rows fail.
        waitFor("the rows ${expected.toList()}") { (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } == expected.toList() }
    }

    @Test
    fun panelShowsTheRecordedEventsOfEachTabAndNewOnesAsTheyCome() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PremiumHelper.getInstance().analytics.logEvent("paywall_shown", bundleOf("screen" to "relaunch"))
        AdManager().show("admob")
        val panel = DebugModeDialog(activity)
        activity.setContentView(panel)
        // Gives the panel a size, so the list has room to lay out its rows.
        panel.setSize(600, 900, 0, 0)
        panel.show()
        panel.assertShows("paywall_shown Bundle[{screen=relaunch}]")

        // After the switch, the earlier event no longer shows. Only the ad shown before the panel
        // opened is listed.
        panel.findViewById<TextView>(R.id.btn_ads).performClick()
        panel.assertShows("ad_shown admob")
        // An ad shown while the tab is open must add a row without reopening the panel.
        AdManager().show("admob")
        panel.assertShows("ad_shown admob", "ad_shown admob")
    }
}
