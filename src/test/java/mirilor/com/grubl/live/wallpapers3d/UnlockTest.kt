/*
 * Tests unlocking a locked wallpaper in Main three ways: watching a rewarded ad, spending a token,
 * or buying premium through the PremiumHelper library's paywall. unlockLockedCard brings each test
 * to the same point. The Space category is opened, its second item Red Planet is shown locked on
 * the preview pager, and a tap on the card opens the reward-unlock dialog. Each outcome is read
 * from the My Wallpapers preference, the card's tokens label and the token counter. tearDown
 * restores AdNetwork.fill and resets BillingStandIn, because both outlive a single test.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.BillingStandIn
import com.google.android.gms.ads.AdNetwork
import com.telriro.premiumhelper.PremiumHelper
import mirilor.com.grubl.live.wallpapers3d.data.CatItem
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.utils.PremiumManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.telriro.premiumhelper.R as PhR

/** A locked wallpaper unlocked from its preview card: by a rewarded ad, by a token, or by going premium. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperShadow::class]) // a saved or unlocked wallpaper is set
class UnlockTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun start(): Main {
        // The welcome is turned off inside start, as this class has no @Before method.
        prefs.edit().putBoolean("show_welcome", false).commit()
        return Robolectric.buildActivity(Main::class.java).setup().get().also { idle() }
    }

    private fun clickInDialog(id: Int) {
        // Visibility is asserted first, because performClick runs a click listener even on a
        // hidden view.
        ShadowDialog.getLatestDialog().findViewById<View>(id).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        idle()
    }

    /**
     * The saved list is read as raw text; contains is enough to see whether a theme name is in it.
     */
    private fun saved() = prefs.getString("My Wallpapers", "")!!

    @After
    fun tearDown() {
        AdNetwork.fill = true
        BillingStandIn.reset()
    }

    private fun <T : View> T.laidOut(): T = apply {
        // A RecyclerView creates no view holders until it is measured and laid out. A fixed
        // 1080×1920 pass lets findViewHolderForAdapterPosition find the child.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** The preview card on the pager's current page. */
    private fun card(main: Main): View {
        val pager = main.findViewById<ViewPager2>(R.id.wallpaper_pager)
        // ViewPager2's first child is its inner RecyclerView, and the holder at currentItem is the
        // page on screen.
        return (pager.getChildAt(0) as RecyclerView).laidOut().findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }

    /**
     * A card counts as locked while its tokens label is visible.
     */
    private fun View.locked() = findViewById<View>(R.id.tokens_label).visibility == View.VISIBLE

    /** Space from the backend stand-in, its paid Red Planet tapped: the preview shows its card, locked; a tap offers the unlock. */
    private fun unlockLockedCard(main: Main) {
        main.onCategorySelected(CatItem("Space", "", "Space", "", 0))
        // The category's items arrive asynchronously. Two items means they have loaded, and
        // position 1 is the paid Red Planet.
        waitFor("the Space grid") { main.findViewById<RecyclerView?>(R.id.in_category_list)?.adapter?.itemCount == 2 }
        main.findViewById<RecyclerView>(R.id.in_category_list).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals("Red Planet", card(main).findViewById<TextView>(R.id.theme_title).text.toString())
        assertTrue(card(main).locked())
        card(main).performClick()
        idle()
        assertEquals(main.getString(R.string.reward_unlock_msg), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message).text.toString())
    }

    @Test
    fun aRewardedAdUnlocksALockedCard() {
        val main = start()
        unlockLockedCard(main)
        clickInDialog(R.id.dialog_positive)        // watch an ad: Main's unlock dialog
        clickInDialog(ViewIds.okButton)            // its ad: the placeholder ad shows
        // Nothing is saved while the ad is open: the unlock waits for its dialog to close.
        assertFalse(saved().contains("Red Planet"))
        ShadowDialog.getLatestDialog().dismiss()   // its Close button
        idle()
        assertTrue(saved().contains("Red Planet"))
        assertFalse(card(main).locked())
        // The counter still shows the starting 2, since an ad unlock spends no token.
        assertEquals("2", main.findViewById<TextView>(ViewIds.tokensCount).text.toString())
    }

    @Test
    fun aTokenUnlocksALockedCard() {
        val main = start()
        unlockLockedCard(main)
        clickInDialog(R.id.dialog_positive)
        clickInDialog(ViewIds.tokensButton)        // use a token
        assertTrue(saved().contains("Red Planet"))
        // 1 = the 2 starting tokens − 1 spent on this unlock.
        assertEquals(1, prefs.getInt("tokens_now", -1))
        assertFalse(card(main).locked())

        // Its card: a tap fetches its files and shows its preview; the next one saves the list as it is now.
        card(main).performClick()
        // The files arrive off the main thread, so the test waits for the status text to read
        // finished.
        waitFor("the files") { main.findViewById<TextView>(ViewIds.downloadStatus).text == main.getString(R.string.finished) }
        card(main).performClick()
        assertTrue(saved().contains("Red Planet"))
    }

    @Test
    fun withNoAdLoadedNothingIsGranted() {
        val main = start()
        // With fill false later ad loads come back empty. The ad already loaded at start can still
        // show once, as the first item shows.
        AdNetwork.fill = false
        main.onItemSelected(CategoryItem(id = 5, theme_name = "Ice Cave", tokens = 1))
        clickInDialog(ViewIds.okButton)            // the ad is there from the start
        ShadowDialog.getLatestDialog().dismiss(); idle()
        main.onItemSelected(CategoryItem(id = 6, theme_name = "Dust", tokens = 1))
        clickInDialog(ViewIds.okButton)            // no ad loaded any more: nothing granted
        assertFalse(saved().contains("Dust"))
    }

    @Test
    fun goingPremiumOpensThePaywallAndItsPurchaseUnlocksTheCard() {
        val main = start()
        unlockLockedCard(main)
        clickInDialog(R.id.dialog_negative)        // be premium: the library's paywall
        val intent = shadowOf(main).nextStartedActivity
        // The paywall's class is whatever the started intent names, so it is loaded by name and
        // built with that intent.
        val paywall = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle()
        val cta = paywall.findViewById<Button>(PhR.id.ph_cta)
        cta.performClick()
        // The paywall's call-to-action launches the yearly offer with a seven-day trial.
        assertEquals("premium_yearly_7_days_trial", BillingStandIn.launchedSku)
        idle()
        assertFalse("nothing is bought until paid", PremiumManager.isPremium())

        // Not signed by Play: the library's purchase check refuses it, as Main's does.
        val purchase = BillingStandIn.completePurchase()
        idle()
        assertFalse(PremiumManager.isPremium())
        // A refused purchase leaves the paywall open and the card locked.
        assertFalse(paywall.isFinishing)
        assertTrue(card(main).locked())

        // Behind the check: the offer is premium to Main, and the library's premium unlocks the card.
        assertTrue(main.grantPurchase(purchase))
        // The library's premium status is set directly. No idle follows, so the card reacts at
        // once.
        PremiumHelper.getInstance().premiumStatus.update(premium = true, subscribed = true)
        assertFalse(card(main).locked())
    }
}
