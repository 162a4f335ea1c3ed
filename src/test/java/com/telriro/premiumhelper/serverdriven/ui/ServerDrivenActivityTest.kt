/*
 * A Robolectric test that opens the library's server-driven paywall from the app's premium entry
 * point and checks the screen. It captures the intent the host activity started and builds that
 * activity itself. It polls until the layout's texts and the header's purple pixels appear. It
 * then invokes the Close button's click directly and expects the activity to finish. The paywall
 * key is cleared in finally for later tests.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telriro.premiumhelper.serverdriven.BACKEND_PAYWALL
import com.telriro.premiumhelper.serverdriven.setPaywall
import mirilor.com.grubl.live.wallpapers3d.idle
import mirilor.com.grubl.live.wallpapers3d.utils.PremiumManager
import mirilor.com.grubl.live.wallpapers3d.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerDrivenActivityTest {
    /**
     * Returns an empty list while no Compose root exists yet, so waitFor can poll before the first
     * composition without throwing.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return root(activity.window.decorView)?.let { all(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    }

    private fun texts(activity: Activity) = nodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /** Whether the header image (a purple placeholder) is drawn. */
    private fun showsHeader(activity: Activity): Boolean {
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // Every fourth pixel on both axes is checked for an exact colour match. Any flat area at
        // least 4 px in each direction is found, while blended edges never count.
        return (0 until screen.height step 4).any { y -> (0 until screen.width step 4).any { x -> screen.getPixel(x, y) == 0xFF6A1B9A.toInt() } }
    }

    @Test
    fun theLibrarysPaywallShowsTheServersLayoutAndItsCloseButtonFinishesIt() {
        setPaywall(BACKEND_PAYWALL)
        try {
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            PremiumManager.openPremiumScreen(host, "reward-dialog-chooser-be-premium")
            // Robolectric records started activities instead of launching them, so the intent is
            // read back here.
            val intent = shadowOf(host).nextStartedActivity
            assertEquals(ServerDrivenActivity::class.java.name, intent.component!!.className)
            // The paywall is built from that same intent, so it sees the extras the entry point
            // put in it.
            val paywall = Robolectric.buildActivity(ServerDrivenActivity::class.java, intent).setup().get()

            // The layout and its header image, both from the backend stand-in.
            waitFor("the layout and its header image") { "Go Premium" in texts(paywall) && showsHeader(paywall) }
            assertTrue(texts(paywall).toString(), texts(paywall).containsAll(listOf("Go Premium", "No ads")))

            // Only direct children are searched for the "Close" text, so the Text must sit right
            // under the clickable node.
            val close = nodes(paywall).first { node ->
                node.config.getOrNull(SemanticsActions.OnClick) != null && "Close" in node.children.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            }
            // Calls the click action directly, then idle() lets the finish request run.
            close.config[SemanticsActions.OnClick].action!!.invoke()
            idle()
            assertTrue(paywall.isFinishing)
        } finally {
            setPaywall(null)
        }
    }
}
