/*
 * Renders server-driven Compose layouts inside a Robolectric ComponentActivity, then checks them
 * through semantics and real pixels. show builds a new activity for each call and provides the
 * theme flag and an action recorder. It waits, gathers the whole unmerged semantics tree, and can
 * click one node by its text. Finally it draws the decor view into a bitmap. Shown holds the
 * nodes, the bitmap and the recorded actions. The tests check visible texts, actions, the extent
 * of a colour and single pixels.
 */
package com.evritec.composeremote.component

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import mirilor.com.grubl.live.wallpapers3d.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw produce real pixels, which the colour checks below read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DynamicLayoutTest {
    // "Left" carries a colour that is none: it shows, as if it had no colour.
    private val layout = """
        {"layoutMap": {"type": "Column", "modifier": {"fillMaxSize": true, "background": {"color": "#FFFFFF|#000000"}},
          "children": [
            {"type": "Text", "content": "{title}"},
            {"type": "Row", "children": [{"type": "Text", "content": "Left", "color": "#12345"}, {"type": "Spacer", "width": 8},
                                         {"type": "Box", "children": [{"type": "Text", "content": "Boxed"}]}]},
            {"type": "Button", "onClick": "close", "backgroundColor": "#0000FF", "children": [{"type": "Text", "content": "Close"}]},
            {"type": "GradientBox", "colors": ["#00FF00", "#0000FF"], "modifier": {"width": 40, "height": 20}},
            {"type": "FeaturesTable", "featureList": [{"name": "No ads", "isPro": true}],
             "featureChildren": [{"type": "Text", "content": "{params.name.value}"}],
             "premiumHeader": {"type": "Text", "content": "PRO"}, "basicHeader": {"type": "Text", "content": "FREE"},
             "supportedIcon": {"type": "Text", "content": "yes"}, "unSupportedIcon": {"type": "Text", "content": "no"}}
          ]},
         "defaultVariables": {"title": "Go premium"}}
    """

    /**
     * The tree is unmerged, so a Text inside a Button or Row appears as its own node, and texts
     * lists every one of them.
     */
    private class Shown(val nodes: List<SemanticsNode>, val screen: Bitmap, val actions: List<String>) {
        val texts get() = nodes.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        /** Width and height of the area whose pixels pass [test]. */
        fun extent(test: (Int) -> Boolean): Pair<Int, Int> {
            // Collects the coordinates of every matching pixel. The result is their bounding box,
            // not a count. Example: matches in columns 10..49 give a width of 40.
            val points = (0 until screen.width).flatMap { x -> (0 until screen.height).filter { y -> test(screen.getPixel(x, y)) }.map { x to it } }
            // When nothing matches, the result is 0 to 0, which the one-colour gradient check
            // expects.
            return if (points.isEmpty()) 0 to 0
            else (points.maxOf { it.first } - points.minOf { it.first } + 1) to (points.maxOf { it.second } - points.minOf { it.second } + 1)
        }
    }

    private fun show(dark: Boolean, click: String? = null,
                     content: @Composable () -> Unit = { DynamicLayoutWithVariables(Json.decodeFromString<LayoutWithVariables>(layout)) }): Shown {
        val actions = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // Each action string passed to the handler is appended to actions, so a click becomes
            // a value the test can assert.
            CompositionLocalProvider(LocalDarkThemeState provides dark, CompositionLocals.localActionHandler() provides { actions += it }) {
                content()
            }
        }
        // The tree is read only after idle(), so composition and layout have run first.
        idle()
        val root = findRoot(activity.window.decorView)!!
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        val nodes = all(root.semanticsOwner.unmergedRootSemanticsNode)
        if (click != null) {
            // Takes the first clickable node with any node below it whose first text equals click.
            // Its OnClick lambda is then called directly instead of through a touch event.
            nodes.first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == click } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            // A second idle() lets the click's effects settle before the screen is drawn.
            idle()
        }
        val view = activity.window.decorView
        // The bitmap matches the decor view's size, so pixel positions line up with the laid-out
        // screen.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        return Shown(nodes, screen, actions)
    }

    /**
     * Searches depth-first for the first view that implements ViewRootForTest, which gives access
     * to Compose's semantics.
     */
    private fun findRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) } }

    @Test
    fun rendersEachNodeTypeWithItsVariablesAndModifiers() {
        // Clicking "Close" must record the button's onClick string exactly once.
        val shown = show(dark = false, click = "Close")
        // "Go premium" comes from defaultVariables through {title}. "No ads" comes from the
        // feature row's {params.name.value}. Headers and icons appear as their own Text nodes.
        assertTrue(shown.texts.toString(), shown.texts.containsAll(listOf("Go premium", "Left", "Boxed", "Close", "PRO", "FREE", "No ads", "yes", "no")))
        assertEquals(listOf("close"), shown.actions)
        // The green-to-blue gradient box (40 x 20 dp; its kind is read from "type", the node's own, so
        // it is the vertical default) is green only at its top edge, over its full width; the
        // column's background is the light colour.
        val density = shown.screen.density / 160f
        val (greenWidth, greenHeight) = shown.extent { Color.green(it) > 200 && Color.red(it) < 60 && Color.blue(it) < 60 }
        assertEquals((40 * density).toInt(), greenWidth)
        // Green reaches only a thin band below the top, fewer than 10 dp of rows, because the
        // vertical gradient turns blue further down.
        assertTrue("$greenHeight", greenHeight in 1 until (10 * density).toInt())
        // A pixel 5 px above the bottom, in the middle, must be the light side of
        // "#FFFFFF|#000000", since the column fills the screen.
        assertEquals(0xFFFFFFFF.toInt(), shown.screen.getPixel(shown.screen.width / 2, shown.screen.height - 5))
    }

    @Test
    fun darkThemeReachesTheColours() {
        val shown = show(dark = true)
        // The same spot must take the dark side when LocalDarkThemeState is true.
        assertEquals(0xFF000000.toInt(), shown.screen.getPixel(shown.screen.width / 2, shown.screen.height - 5))
    }

    @Test
    fun fallsBackWithoutVariablesFewColoursOrACentre() {
        // Outside DynamicLayoutWithVariables no node has a "variables" map: "{a#b}" is then "b".
        val shown = show(dark = false) {
            Column {
                DynamicComponent(mapOf("type" to "{kind#Row}", "verticalAlignment" to "{align#CenterVertically}",
                    "children" to listOf(mapOf("type" to "Text", "content" to "Hi"))))
                DynamicComponent(mapOf("type" to "Column", "modifier" to "{scroll#none}",
                    "children" to listOf(mapOf("type" to "Text", "content" to "Ho"))))
                // The first box has only one colour, and the test expects no green anywhere, so
                // the lone colour is not drawn.
                SimpleGradientBox(mapOf("colors" to listOf("#00FF00"), "modifier" to mapOf("width" to 40, "height" to 20)))
                SimpleGradientBox(mapOf("type" to "Radial", "colors" to listOf("#FF0000", "#0000FF"), "radius" to 20,
                    "modifier" to mapOf("width" to 40, "height" to 40)))
            }
        }
        assertTrue(shown.texts.toString(), "Hi" in shown.texts && "Ho" in shown.texts)
        // The one-colour box draws the white-to-black default, not its lone green.
        assertEquals(0 to 0, shown.extent { Color.green(it) > 200 && Color.red(it) < 60 && Color.blue(it) < 60 })
        // Without centerX and centerY the radial box is red (its first colour) at its middle.
        val screen = shown.screen
        // White and grey pixels fail this test, because their green is high or their red and blue
        // are low, so only the radial box's red-to-blue pixels are collected.
        val box = (0 until screen.width).flatMap { x -> (0 until screen.height).map { x to it } }
            .filter { (x, y) -> screen.getPixel(x, y).let { Color.green(it) < 60 && (Color.red(it) > 150 || Color.blue(it) > 150) } }
        // The middle is the centre of the box's bounding box. Example: x from 100 to 139 gives
        // 119.
        val middle = screen.getPixel((box.minOf { it.first } + box.maxOf { it.first }) / 2, (box.minOf { it.second } + box.maxOf { it.second }) / 2)
        // The centre must be strongly red with little blue, which is the first colour.
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.blue(middle) < 60)
    }
}
