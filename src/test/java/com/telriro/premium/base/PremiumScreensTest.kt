/*
 * Opens paywall activities in Robolectric for a user marked subscribed. It checks what each screen
 * shows: price, old price, CTA, countdown and analytics. The @Before step updates the premium
 * status before any screen opens. open builds whatever activity class the screen args' intent
 * names, then waits for the main looper to finish its work.
 */
package com.telriro.premium.base

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.telriro.premium.delegate.PremiumScreenArgs
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import mirilor.com.grubl.live.wallpapers3d.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** A subscriber's paywall screens: the one-time offer on relaunch, the main offer to start like a pro. */
@RunWith(RobolectricTestRunner::class)
class PremiumScreensTest {
    /** A subscriber, behind the purchase check (the billing stand-in's purchases do not pass it). */
    @Before
    fun subscribe() {
        // idle() runs first, so the status update comes after any work already queued.
        idle()
        PremiumHelper.getInstance().premiumStatus.update(premium = true, subscribed = true)
    }

    private fun open(type: PremiumScreenType): Activity {
        val intent = PremiumScreenArgs(type, "test").intent(RuntimeEnvironment.getApplication())
        // The activity class comes from the intent's component name, so the test opens whichever
        // screen the args resolve to.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle()
        return activity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun relaunchOffersTheOneTimeOfferAgainstItsOldPriceWithACountdown() {
        val screen = open(PremiumScreenType.RELAUNCH)
        // Its first tick can fall on the day's full length, which shows as 00: the next one is read
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("$19.99", screen.text(R.id.ph_price))
        assertEquals("$39.99", screen.text(R.id.ph_old_price))
        assertEquals("Get lifetime access", screen.findViewById<Button>(R.id.ph_cta).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ph_timer).visibility)
        // Only 23 or 24 hours pass, for example 23:59:59 after one second.
        assertTrue(screen.text(R.id.ph_timer), screen.text(R.id.ph_timer).matches(Regex("2[34]:\\d\\d:\\d\\d")))
    }

    @Test
    fun startLikeProOffersTheMainOfferUnderItsOwnScreenName() {
        // Clearing the log keeps only this screen's lines, so the single() check below sees just
        // one paywall_shown event.
        ShadowLog.clear()
        val screen = open(PremiumScreenType.START_LIKE_PRO)
        assertEquals("$29.99", screen.text(R.id.ph_price))
        assertEquals("Start 7-day free trial", screen.findViewById<Button>(R.id.ph_cta).text.toString())
        // This screen's layout has no timer view at all, so the lookup returns null.
        assertNull(screen.findViewById(R.id.ph_timer))
        val shown = ShadowLog.getLogsForTag("PhAnalytics").single { it.msg.startsWith("paywall_shown") }.msg
        // The logged event must name the start-like-pro layout resource.
        assertTrue(shown, shown.contains("layout/ph_activity_start_like_pro"))
    }
}
