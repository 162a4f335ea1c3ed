package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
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
import java.io.File
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WallpaperStandIn::class])
class AiDreamsTest {
    private var server: AiStandIn? = null
    private var controller: ActivityController<Main>? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server?.close()
        FirebaseRemoteConfig.setRemoteValues(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /** Runs the main looper, 50 ms of clock at a time, until the condition holds (20 s at most). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun click(list: RecyclerView, position: Int) {
        list.scrollToPosition(position)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun button(root: View, text: String): Button = when {
        root is Button && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOf { runCatching { button(root.getChildAt(it), text) }.getOrNull() }
        else -> throw NoSuchElementException(text)
    }

    private fun screen(main: Main) = main.supportFragmentManager.findFragmentById(R.id.main_container)

    private fun sameColour(expected: Int, actual: Int) =
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= 4 }

    /** Main from its start, AI Dreams on and the servers setting pointing at the stand-in; AI Dreams tapped. */
    private fun openAiDreams(gallery: List<String> = emptyList()): Main {
        val server = AiStandIn(gallery).also { server = it }
        FirebaseRemoteConfig.setRemoteValues(mapOf("servers" to server.serversSetting))
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        prefs.edit().putBoolean("show_welcome", false).putBoolean("ai_enable", true).commit()
        val main = Robolectric.buildActivity(Main::class.java).also { controller = it }.setup().get()
        waitFor("the servers") { Servers.nearestServers.firstOrNull()?.ip == server.address }
        click(main.findViewById(R.id.cat_recycler), 1)
        waitFor("the gallery") { screen(main) is Gallery }
        return main
    }

    private fun openRequest(main: Main): AiRequest {
        main.findViewById<View>(R.id.create_button).performClick()
        waitFor("the request form") { screen(main) is AiRequest && main.findViewById<View>(R.id.prompt_input) != null }
        return screen(main) as AiRequest
    }

    private fun generate(main: Main, prompt: String) {
        main.findViewById<EditText>(R.id.prompt_input).setText(prompt)
        main.findViewById<View>(R.id.generate_button).performClick()
    }

    @Test
    fun aPromptGoesToTheServiceAndItsFinishedImageShowsAndIsSavedSetAndShared() {
        val main = openAiDreams()
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        openRequest(main)
        click(main.findViewById(R.id.styles_list), 8)
        generate(main, "a castle")
        waitFor("the request") { server!!.calls.isNotEmpty() }
        val call = server!!.calls.single()
        assertEquals("requestAi", call.endpoint)
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(mapOf("key" to "YOUR_API_KEY", "description" to "a castle", "extraData" to "Cyberpunk", "firebaseUser" to token), call.fields)

        waitFor("the result screen") { screen(main) is AiResult }
        server!!.complete(call, "/generated/castle.png")
        waitFor("the finished image") { main.findViewById<View>(R.id.save_button).isEnabled }
        val shown = (main.findViewById<ImageView>(R.id.image_view).drawable as BitmapDrawable).bitmap
        assertEquals(AiStandIn.colorOf("castle.png"), shown.getPixel(30, 60))
        assertEquals("a castle", main.findViewById<TextView>(R.id.prompt_text).text.toString())
        assertEquals("Cyberpunk", main.findViewById<TextView>(R.id.style_text).text.toString())
        assertEquals(1, prefs.getInt("this_session_gen", 0))

        main.findViewById<View>(R.id.save_button).performClick()
        val (name, folder, uri) = media.saved().single()
        assertEquals("castle.png" to "DCIM/Grubl AI", name to folder)
        assertTrue(sameColour(AiStandIn.colorOf("castle.png"), BitmapFactory.decodeFile(media.file(uri).path).getPixel(30, 60)))

        main.findViewById<View>(R.id.wallpaper_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive).performClick()
        waitFor("the wallpaper") { WallpaperStandIn.wallpaper === shown }

        main.findViewById<View>(R.id.share_button).performClick()
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("mirilor.com.grubl.live.wallpapers3d.provider", stream.authority)
    }

    @Test
    fun aPickedPhotoIsCroppedToOneByTwoAndPostedWithThePrompt() {
        val main = openAiDreams()
        openRequest(main)
        main.findViewById<View>(R.id.gallery_layout).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(AiStandIn.png("photo.png", 600, 1400)) }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        waitFor("the crop screen") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val crop = shadowOf(main).nextStartedActivityForResult.intent
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get()
        button(cropper.window.decorView, "Crop").performClick()
        shadowOf(main).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        waitFor("the photo's thumbnail") { main.findViewById<View>(R.id.placeholder_text).visibility == View.INVISIBLE }

        generate(main, "a castle")
        waitFor("the request") { server!!.calls.isNotEmpty() }
        val call = server!!.calls.single()
        assertEquals("requestAiPost", call.endpoint)
        assertEquals(listOf("a castle", ""), listOf(call.fields["description"], call.fields["extraData"]))
        val image = BitmapFactory.decodeByteArray(call.image, 0, call.image!!.size)
        assertEquals(240 to 480, image.width to image.height)
        assertTrue(sameColour(AiStandIn.colorOf("photo.png"), image.getPixel(120, 240)))
        waitFor("the result screen") { screen(main) is AiResult }
    }

    @Test
    fun pastTheHoursFreeRequestsARewardedAdPaysForTheNextOne() {
        // A session over an hour old starts again, whatever its count.
        prefs.edit().putLong("this_session_started", System.currentTimeMillis() - 2 * 3_600_000L).putInt("this_session_gen", 50).commit()
        val main = openAiDreams()
        openRequest(main)
        generate(main, "a castle")
        waitFor("the first request") { server!!.calls.size == 1 && screen(main) is AiResult }

        main.onBackPressedDispatcher.onBackPressed()
        waitFor("the request form") { screen(main) is AiRequest && main.findViewById<View>(R.id.prompt_input) != null }
        prefs.edit().putInt("this_session_gen", 11).commit()
        generate(main, "a castle")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, server!!.calls.size)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
        button(ShadowDialog.getLatestDialog().window!!.decorView, "Close").performClick()
        waitFor("the paid request") { server!!.calls.size == 2 && screen(main) is AiResult }
    }

    @Test
    fun theGalleryPagesInTheServersWallpapersAndSavesOneAfterARewardedAd() {
        val names = (0 until 30).map { "g$it.png" }
        val main = openAiDreams(names)
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val grid = main.findViewById<RecyclerView>(R.id.ai_grid)
        waitFor("the grid's first page") { grid.adapter?.itemCount == 27 }

        // The pager pages in the last three itself; with an ad after every six, it has 35 pages.
        click(grid, 4)
        waitFor("the pager") {
            (screen(main) as? GalleryBig)?.currentBitmap != null && main.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 35
        }
        assertEquals(AiStandIn.describe("g4.png"), (screen(main) as GalleryBig).description)

        main.findViewById<View>(R.id.save_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
        button(ShadowDialog.getLatestDialog().window!!.decorView, "Close").performClick()
        waitFor("the saved wallpaper") { media.saved().isNotEmpty() && media.file(media.saved()[0].third).length() > 0 }
        val (name, folder, uri) = media.saved().single()
        assertEquals("g4.png" to "DCIM/Grubl AI", name to folder)
        assertTrue(sameColour(AiStandIn.colorOf("g4.png"), BitmapFactory.decodeFile(media.file(uri).path).getPixel(30, 60)))
    }
}
