/*
 * Runs the AI Dreams flow end to end under Robolectric. Main starts in a Paris time zone, the home
 * list opens the Gallery, the create button opens AiRequest, and a prompt with a style ends in an
 * AiResult whose buttons save to MediaStoreStandIn, set the wallpaper read from WallpaperShadow,
 * or share through a chooser. The helpers build on one another in order: start, openGallery,
 * openRequest, generate, awaitImage. Each helper waits on visible state rather than on timing.
 * Expected colours come from a new Catalogue given the same prompt and style. tearDown restores
 * everything the tests share: the activity, WallpaperShadow, the thread's crash handler and the
 * default zone.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.Catalogue
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.WallpaperShadow
import mirilor.com.grubl.live.wallpapers3d.data.AiWallpaperItem
import mirilor.com.grubl.live.wallpapers3d.idle
import mirilor.com.grubl.live.wallpapers3d.waitFor
import mirilor.com.yalantis.ucrop.UCropActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import kotlin.math.abs

/** AI Dreams from Main's start, through the backend stand-in (its requests, pushes, gallery and images). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WallpaperShadow::class])
class AiDreamsTest {
    /**
     * The default zone is read when the instance is built, before any test changes it, so tearDown
     * can put it back.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Null until start runs. tearDown uses it to pause, stop and destroy the activity.
     */
    private var controller: ActivityController<Main>? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun tearDown() {
        // The ?. chain skips the lifecycle calls when no activity was built.
        controller?.pause()?.stop()?.destroy()
        WallpaperShadow.reset()
        // Removes the handler that the save-failure test installs, so crashes in later tests are
        // not collected into a list nobody reads.
        Thread.currentThread().uncaughtExceptionHandler = null
        TimeZone.setDefault(zone)
    }

    private fun click(list: RecyclerView, position: Int) {
        // Scrolling first gives the row a view holder. An off-screen row has none, and
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Searches the view tree depth first for a Button whose text matches exactly. A miss in a
     * child throws, runCatching turns that into null, and the search moves to the next child; if
     * no child matches, firstNotNullOf throws NoSuchElementException.
     */
    private fun button(root: View, text: String): Button = when {
        root is Button && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOf { runCatching { button(root.getChildAt(it), text) }.getOrNull() }
        else -> throw NoSuchElementException(text)
    }

    private fun screen(main: Main) = main.supportFragmentManager.findFragmentById(R.id.main_container)

    /**
     * Only red, green and blue are compared, each within 4, so alpha and small rounding do not
     * fail the check. For example, 0x6D4C41 against 0x6F4A41 passes, with differences of 2, 2 and
     * 0.
     */
    private fun sameColour(expected: Int, actual: Int) =
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= 4 }

    /** Main from its start, for a user in Paris (a zone where the backend offers AI Dreams). */
    private fun start(): Main {
        // The zone is set before the activity is built, so Main sees Paris from its first read.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        prefs.edit().putBoolean("show_welcome", false).commit()
        // setup takes the activity through its start-up lifecycle. The controller is kept for
        // tearDown.
        val main = Robolectric.buildActivity(Main::class.java).also { controller = it }.setup().get()
        // ai_enable turning true is the signal that openGallery relies on before it taps row 1.
        waitFor("AI Dreams on the home list") { prefs.getBoolean("ai_enable", false) }
        return main
    }

    /** The home list's AI Dreams tapped: the gallery's grid once its first page is in. */
    private fun openGallery(main: Main): RecyclerView {
        // Row 1 of the home list is treated as AI Dreams once ai_enable is set.
        click(main.findViewById(R.id.cat_recycler), 1)
        waitFor("the gallery") { screen(main) is Gallery }
        val grid = main.findViewById<RecyclerView>(R.id.ai_grid)
        // The wait needs both the adapter's data and at least one laid-out row, since the item
        // count can be above zero before any row is drawn.
        waitFor("the grid's first page") { (grid.adapter?.itemCount ?: 0) >= 3 && grid.childCount > 0 }
        return grid
    }

    private fun openRequest(main: Main) {
        openGallery(main)
        main.findViewById<View>(R.id.create_button).performClick()
        // The view is checked as well, since the fragment can be current before its layout is in
        // place.
        waitFor("the request form") { screen(main) is AiRequest && main.findViewById<View>(R.id.prompt_input) != null }
    }

    private fun generate(main: Main, prompt: String) {
        main.findViewById<EditText>(R.id.prompt_input).setText(prompt)
        main.findViewById<View>(R.id.generate_button).performClick()
    }

    /** Waits for the result screen's finished image and checks it: the prompt, the style and the image's colour. */
    private fun awaitImage(main: Main, prompt: String, style: String, colour: Int): Bitmap {
        // An enabled save button is what marks the image as finished; the screen alone is not
        // enough.
        waitFor("the finished image") { screen(main) is AiResult && main.findViewById<View>(R.id.save_button).isEnabled }
        assertEquals(prompt to style, main.findViewById<TextView>(R.id.prompt_text).text.toString() to main.findViewById<TextView>(R.id.style_text).text.toString())
        val shown = (main.findViewById<ImageView>(R.id.image_view).drawable as BitmapDrawable).bitmap
        // Pixel (30, 60) is sampled, so the shown bitmap must be at least 31 wide and 61 high.
        assertTrue(sameColour(colour, shown.getPixel(30, 60)))
        return shown
    }

    @Test
    fun aPromptEndsInItsImageWhichIsSavedSetAndShared() {
        val main = start()
        // The provider is registered under MediaStore's authority, media, so the app's image
        // inserts land in it.
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        openRequest(main)
        // Row 8 of the styles list is the Cyberpunk style, as awaitImage then checks.
        click(main.findViewById(R.id.styles_list), 8)
        val prompt = "a lighthouse on a basalt cliff at dusk"
        generate(main, prompt)
        // Asking Catalogue the same prompt and style, with null as the third argument, gives the
        // colour the shown image must have.
        val expected = Catalogue().requestAi(prompt, "Cyberpunk", null)
        val shown = awaitImage(main, prompt, "Cyberpunk", expected.colour)
        // Exactly one generation is counted for this session.
        assertEquals(1, prefs.getInt("this_session_gen", 0))

        main.findViewById<View>(R.id.save_button).performClick()
        // single() fails if the save wrote no row or more than one.
        val (name, folder, uri) = media.saved().single()
        assertEquals((screen(main) as AiResult).fileName to "DCIM/Grubl AI", name to folder)
        assertTrue(sameColour(expected.colour, BitmapFactory.decodeFile(media.file(uri).path).getPixel(30, 60)))

        main.findViewById<View>(R.id.wallpaper_button).performClick()
        // The confirmation dialog's positive button must be pressed before the wallpaper is set.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive).performClick()
        // === requires the very bitmap object that is on screen, not an equal copy.
        waitFor("the wallpaper") { WallpaperShadow.wallpaper === shown }

        main.findViewById<View>(R.id.share_button).performClick()
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, and the stream inside must come from the app's own
        // provider authority.
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("mirilor.com.grubl.live.wallpapers3d.provider", stream.authority)
    }

    @Test
    fun aPromptWithACroppedPhotoEndsInAnImageMadeFromThePhoto() {
        val main = start()
        openRequest(main)
        main.findViewById<View>(R.id.gallery_layout).performClick()
        // The photo pick goes out as GET_CONTENT, and the test answers it with a file Uri.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // ORing in Color.BLACK adds a full alpha byte, so 0x6D4C41 is drawn as 0xFF6D4C41.
        val colour = 0x6D4C41
        val photo = File(app.cacheDir, "photo.png")
        // The PNG is 600 by 1400 and one colour throughout, so whatever region the crop keeps has
        // that colour.
        photo.outputStream().use { Bitmap.createBitmap(600, 1400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK or colour) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        waitFor("the crop screen") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val crop = shadowOf(main).nextStartedActivityForResult.intent
        // The crop activity is built from the intent Main sent. Its Crop button is pressed, and
        // its result is fed back to Main as the reply.
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get()
        button(cropper.window.decorView, "Crop").performClick()
        shadowOf(main).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The placeholder text turns invisible once the cropped photo's thumbnail is shown.
        waitFor("the photo's thumbnail") { main.findViewById<View>(R.id.placeholder_text).visibility == View.INVISIBLE }

        // Row 12 is the Steampunk style, as the check below confirms.
        click(main.findViewById(R.id.styles_list), 12)
        generate(main, "an owl reading by candlelight")
        // The expected colour is the photo's own, not the one Catalogue gives for the prompt.
        awaitImage(main, "an owl reading by candlelight", "Steampunk", colour)
    }

    @Test
    fun pastTheHoursFreeRequestsARewardedAdPaysForTheNextOne() {
        // A session over an hour old starts again, whatever its count; here one request an hour is free.
        prefs.edit().putLong("this_session_started", System.currentTimeMillis() - 2 * 3_600_000L).putInt("this_session_gen", 50)
            .putLong("maxInterstitialAI", 0).commit()
        val main = start()
        openRequest(main)
        click(main.findViewById(R.id.styles_list), 8)
        generate(main, "a fox in the snow")
        // One colour serves both requests, since the same prompt and style must give the same
        // image.
        val colour = Catalogue().requestAi("a fox in the snow", "Cyberpunk", null).colour
        awaitImage(main, "a fox in the snow", "Cyberpunk", colour)

        // Going back from the result returns to the form, which must still show row 8 as selected.
        main.onBackPressedDispatcher.onBackPressed()
        waitFor("the request form, its style shown") {
            screen(main) is AiRequest && main.findViewById<RecyclerView>(R.id.styles_list)?.findViewHolderForAdapterPosition(8)?.itemView?.isSelected == true
        }
        generate(main, "a fox in the snow")
        // After idling, the form is still current: the second request has not gone ahead on its
        // own.
        idle()
        assertTrue(screen(main) is AiRequest)
        // OK accepts the rewarded ad and Close dismisses it. Only after both does the request
        // reach its image.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
        button(ShadowDialog.getLatestDialog().window!!.decorView, "Close").performClick()
        awaitImage(main, "a fox in the snow", "Cyberpunk", colour)
    }

    @Test
    fun theGalleryOpensTenTimesAndSavesOneOfTheServersImagesAfterARewardedAd() {
        val main = start()
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // Nine round trips here plus the one below open the gallery ten times.
        repeat(9) {
            openGallery(main)
            main.onBackPressedDispatcher.onBackPressed()
        }
        val grid = openGallery(main)
        // The catalogue's own images come last, after those that requests added.
        val oldest = Catalogue().aiItems("").last()
        // The last position holds the catalogue's last item.
        click(grid, grid.adapter!!.itemCount - 1)
        // A non-null currentBitmap is the signal that the pager has its image.
        waitFor("the pager") { (screen(main) as? GalleryBig)?.currentBitmap != null }
        assertEquals(oldest.description, (screen(main) as GalleryBig).description)

        main.findViewById<View>(R.id.save_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
        button(ShadowDialog.getLatestDialog().window!!.decorView, "Close").performClick()
        // Both a row and a non-empty file are awaited, because the insert creates the row before
        // any bytes are written to its file.
        waitFor("the saved wallpaper") { media.saved().isNotEmpty() && media.file(media.saved()[0].third).length() > 0 }
        val (name, folder, uri) = media.saved().single()
        assertEquals(oldest.filename to "DCIM/Grubl AI", name to folder)
        assertTrue(sameColour(oldest.colour, BitmapFactory.decodeFile(media.file(uri).path).getPixel(30, 60)))
    }

    @Test
    fun aResultThatCannotBeSavedOrSetSaysSoAndKeepsItsButtons() {
        val main = start()
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        openRequest(main)
        generate(main, "a kite over the dunes")
        awaitImage(main, "a kite over the dunes", "", Catalogue().requestAi("a kite over the dunes", "", null).colour)

        // While full is set, inserts return null, and the save has to report that as the
        // unknown-error toast.
        media.full = true
        main.findViewById<View>(R.id.save_button).performClick()
        idle()
        assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast())
        // A failed save must leave the wallpaper button enabled.
        assertTrue(main.findViewById<View>(R.id.wallpaper_button).isEnabled)

        val crashes = mutableListOf<Throwable>()
        // A throw that reaches this thread's handler goes into crashes instead of ending the test,
        // so the empty-list check below catches errors from posted work.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // From here on, setting the wallpaper fails with this IOException.
        WallpaperShadow.failure = IOException("the wallpaper service refused the image")
        main.findViewById<View>(R.id.wallpaper_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive).performClick()
        idle()
        // Idling, sleeping and idling again gives background work time to post back to the main
        // thread before crashes is read.
        Thread.sleep(300)
        idle()
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun aPagerSaveThatFailsSaysSoAndOneThatEndsAfterThePagerIsLeftSaysSaved() {
        val main = start()
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        click(openGallery(main), 0)
        waitFor("the pager") { (screen(main) as? GalleryBig)?.currentBitmap != null }
        // Each save in the pager goes through a rewarded ad: the helper waits for one to load,
        // then accepts and closes it.
        fun saveAfterAd() {
            waitFor("a rewarded ad") { main.rewardedAd != null }
            main.findViewById<View>(R.id.save_button).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
            button(ShadowDialog.getLatestDialog().window!!.decorView, "Close").performClick()
        }

        media.full = true
        saveAfterAd()
        waitFor("the failure's note") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_unknown) }
        assertTrue(main.findViewById<View>(R.id.save_button).isEnabled)

        media.full = false
        // A latch of one holds the next insert until countDown, so the save is still running when
        // the pager is left.
        media.hold = CountDownLatch(1)
        saveAfterAd()
        idle()
        // The save has started and waits on the gallery while the pager is left.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        // Releasing the insert after back lets the save finish with the pager gone. It must still
        // toast Saved and write exactly one row.
        media.hold!!.countDown()
        waitFor("the saved note") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.saved) }
        assertEquals(1, media.saved().size)
    }

    @Test
    fun aSearchWhileAPageIsStillComingListsOnlyTheSearchedImages() {
        val main = start()
        val items = mutableListOf<AiWallpaperItem>()
        // A bare three-column grid that is not attached to the activity's layout.
        val grid = RecyclerView(main).apply { layoutManager = GridLayoutManager(main, 3) }
        // The adapter asks for its first page (every image) at once; the search comes before that page.
        GalleryRecyclerViewAdapter(items, null, grid, "", null, main, 0, "YOUR_API_KEY").search("castle")
        waitFor("the search's images") { items.isNotEmpty() }
        // The sleep and idle after the searched items arrive give the unsearched first page time
        // to land too, so any overwrite by it would show in the assertion.
        Thread.sleep(500)
        idle()
        // Compared by filename, in order, with Catalogue's own castle search.
        assertEquals(Catalogue().aiItems("castle").map { it.filename }, items.map { it.filename })
    }
}
