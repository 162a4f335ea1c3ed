/*
 * Drives Main's RingTones screen against Backend, reached at BASE. setUp tells Robolectric's
 * MediaPlayer the lengths of two sounds. openRingtones starts Main, waits for the server, taps the
 * menu row and waits for the five popular rows. holderAt lays the list out so that its view
 * holders exist before they are read. The first test covers order, lock labels, play, stop,
 * natural end and a category filter. The second covers a locked tone that a rewarded ad unlocks,
 * after which it is saved to the media provider and set as the default ringtone.
 */
package mirilor.com.grubl.live.wallpapers3d.ringtones

import android.media.RingtoneManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import androidx.core.view.children
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.Placeholders
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.ViewIds
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.idle
import mirilor.com.grubl.live.wallpapers3d.utils.MediaPlayerUtils
import mirilor.com.grubl.live.wallpapers3d.waitFor
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** RingTones from the menu, against the backend stand-in; the lists and sounds are its catalogue's. */
@RunWith(RobolectricTestRunner::class)
class RingtonesTest {
    private lateinit var main: Main

    @Before
    fun setUp() {
        // commit makes the value visible before Main is built in openRingtones.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_welcome", false).commit()
        // What Robolectric's player knows of the sounds: Retro Beep's two seconds, and a sound under 100 ms
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$BASE/ringtones/retro_beep.wav"), ShadowMediaPlayer.MediaInfo(2000, 0))
        // Each data source must match the URL the app plays character for character, that is BASE
        // followed by the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$BASE/ringtones/rain_drops.wav"), ShadowMediaPlayer.MediaInfo(50, 0))
    }

    /**
     * A RecyclerView binds no holders until it has been measured and laid out. The width is fixed
     * at 1080 and the height is capped at 1920, so a row below that height has no holder and the
     * !! throws.
     */
    private fun RecyclerView.holderAt(position: Int): RecyclerView.ViewHolder {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!
    }

    /**
     * Each row is laid out again through holderAt, so this only works for lists short enough to
     * fit within the 1920 height.
     */
    private fun RecyclerView.titles() = (0 until adapter!!.itemCount).map { (holderAt(it) as RingtoneListAdapter.RingtoneViewHolder).titleText.text.toString() }

    /** Starts Main, waits for its server, and taps the menu's RingTones row (after Stop Ads!). */
    private fun openRingtones(): RecyclerView {
        main = Robolectric.buildActivity(Main::class.java).setup().get()
        // waitFor keeps polling until the app's HTTPS base URL is this server's.
        waitFor("the server") { Servers.getHttpsBaseUrl() == BASE }
        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        // The group view is built by the menu's own adapter, and it is clicked at flat position 1
        // with id 1.
        menu.performItemClick(menu.expandableListAdapter.getGroupView(1, false, null, menu), 1, 1L)
        idle()
        val list = main.findViewById<RecyclerView>(R.id.ringtone_list)
        // The catalogue holds five ringtones, and the popular list is assumed to be complete once
        // all five have arrived.
        waitFor("the popular ones") { list.adapter!!.itemCount == 5 }
        return list
    }

    @Test
    fun menuRowListsThePopularOnesThatPlayAndStopAndACategoryListsItsOwn() {
        val list = openRingtones()
        // The most downloaded first
        assertEquals(listOf("Deep Space", "Retro Beep", "Morning Bell", "Rain Drops", "Ocean Waves"), list.titles())
        val beep = list.holderAt(1) as RingtoneListAdapter.RingtoneViewHolder
        assertEquals(View.VISIBLE, (list.holderAt(4) as RingtoneListAdapter.RingtoneViewHolder).lockLabel.visibility) // Ocean Waves: after an ad
        // Retro Beep's watchAd is false in the catalogue, and Ocean Waves' is true.
        assertEquals(View.INVISIBLE, beep.lockLabel.visibility)

        val adapter = list.adapter as RingtoneListAdapter
        beep.itemView.performClick()
        idle()
        assertTrue(adapter.isPlaying && MediaPlayerUtils.isPlaying(adapter.mediaPlayer!!))
        // It plays to its end: the row can play it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds is past the 2000 ms that setUp gave Retro Beep.
        assertFalse(adapter.isPlaying)
        beep.itemView.performClick()
        idle()
        assertTrue(adapter.isPlaying)
        // A tap on the row that is playing stops it.
        beep.itemView.performClick()
        idle()
        assertFalse(adapter.isPlaying || MediaPlayerUtils.isPlaying(adapter.mediaPlayer!!))
        // Under 100 ms long: its progress timer still gets a period
        list.holderAt(3).itemView.performClick()
        idle()
        assertTrue(MediaPlayerUtils.isPlaying(adapter.mediaPlayer!!))

        // The category at position 1 is expected to search "music". That matches the keywords of
        // Morning Bell and Ocean Waves only.
        main.findViewById<RecyclerView>(R.id.ringtone_categories).holderAt(1).itemView.performClick()
        waitFor("the category's own") { list.adapter!!.itemCount == 2 }
        // Switching to another category must also stop whatever was playing.
        assertFalse(adapter.isPlaying)
        assertEquals(listOf("Morning Bell", "Ocean Waves"), list.titles()) // those whose keywords name music
        val bell = list.holderAt(0) as RingtoneListAdapter.RingtoneViewHolder
        assertEquals("music", bell.keywordsText.text.toString())
        // Morning Bell lasts 3 seconds, which is shown as 0:03.
        assertEquals("0:03", bell.durationText.text.toString())
        assertEquals(1, main.ringtoneIndex)
    }

    @Test
    fun aLockedOneDownloadsAfterTheRewardedAdAndBecomesThePhonesRingtone() {
        val list = openRingtones()

        (list.holderAt(0) as RingtoneListAdapter.RingtoneViewHolder).previewButton.performClick()
        // The positive button leads to the ad but sets no ringtone yet, as the next check shows.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_positive).performClick()
        idle()
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE))
        val ad = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The first button in the ad dialog's first content group counts as having watched the ad.
        ad.children.filterIsInstance<Button>().first().performClick()
        // Saved among the phone's ringtones (Robolectric's media provider), and set as the ringtone
        waitFor("the ringtone") { RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE) != null }
        val uri = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE)!!
        // Deep Space is 220 Hz for 4 seconds in the catalogue, so the saved file must be byte for
        // byte what the server sent.
        assertArrayEquals(Placeholders.toneWav(220.0, 4), main.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        main.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(0), it.getString(0).startsWith("deep_space.wav")) // filed as MPEG audio, whose extension the provider adds
            // The saved sound must also be flagged as a ringtone in the provider.
            assertEquals(1, it.getInt(1))
        }
        // Once downloaded, the tone no longer shows its lock.
        assertEquals(View.INVISIBLE, (list.holderAt(0) as RingtoneListAdapter.RingtoneViewHolder).lockLabel.visibility)
        assertEquals(Main.ResumeMode.NONE, main.getResumeMode())
    }

    private companion object {
        /**
         * The URL has no port, so the app's HTTPS requests go to 443.
         */
        const val BASE = "https://${Backend.HOST}"
    }
}
