/*
 * Runs the promo-notification flow under Robolectric. Leaving Main must schedule
 * PromoNotifications through JobScheduler. With show_offer on, running that job must post a
 * notification whose tap intent opens Main on the special-offer dialog. With no offer, or with
 * everything unlocked, the job must post nothing. runJob() drives the job the way the scheduler
 * would, pumping the main looper until the job reports it has finished.
 */
package mirilor.com.grubl.live.wallpapers3d.notifications

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJobService

@RunWith(RobolectricTestRunner::class)
class PromoNotificationsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        prefs.edit().putBoolean("show_welcome", false).commit()
    }

    @After
    fun tearDown() = FirebaseRemoteConfig.setRemoteValues(emptyMap())

    /** Runs the job as JobScheduler would, one main-thread task at a time, up to its end; returns whether it kept working. */
    private fun runJob(): Boolean {
        // setupService creates the service and calls its onCreate. onStartJob then gets null
        // parameters, so the job must not read them.
        val service = Robolectric.setupService(PromoNotifications::class.java)
        val working = service.onStartJob(null)
        val shadow = Shadow.extract<ShadowJobService>(service)
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // This loops only while onStartJob has said the work goes on. While the looper is idle,
        // the loop sleeps 10 ms so that background threads can post their results. After 10 s of
        // wall time it gives up without failing, and the return value still reports only what
        // onStartJob said.
        while (working && !shadow.isJobFinished && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
        return working
    }

    @Test
    fun leavingMainSchedulesTheJobWhoseNotificationOpensTheSpecialOffer() {
        // Pausing and stopping is what triggers the scheduling. single() fails if no job is
        // pending or if more than one is.
        Robolectric.buildActivity(Main::class.java).setup().pause().stop()
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(PromoNotifications::class.java.name, job.service.className)

        FirebaseRemoteConfig.setRemoteValues(mapOf("show_offer" to "true"))
        assertTrue(runJob())
        // Posted before the job ended
        val notification = shadowOf(notifications).getNotification(19732)
        // The notification's PendingIntent keeps the intents it was built from, and the last of
        // them is what a tap would launch.
        val tap = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals("special_offer_premium", tap.getStringExtra("sku"))

        // The tapped intent becomes Main's launch intent. idle() runs the pending main-thread work
        // so that the dialog is showing before it is looked up.
        val main = Robolectric.buildActivity(Main::class.java, tap).setup().get()
        idle()
        val offer = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.special_offer_title), offer.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertTrue(offer.findViewById<TextView>(R.id.dialog_message).text.contains("$9.99"))
    }

    @Test
    fun noOfferIsPostedWhenTheConfigHasNoneOrTheUserOwnsEverything() {
        assertTrue(runJob()) // show_offer is off by default: the job ends with no notification
        assertNull(shadowOf(notifications).getNotification(19732))

        FirebaseRemoteConfig.setRemoteValues(mapOf("show_offer" to "true"))
        // With everything owned, onStartJob is expected to return false, meaning no work is left
        // to do.
        prefs.edit().putBoolean("unlock_all", true).commit()
        assertFalse(runJob())
        assertNull(shadowOf(notifications).getNotification(19732))
    }
}
