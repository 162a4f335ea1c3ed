/*
 * Drives Main under Robolectric through its shop. The menu's first row opens either a ShopActivity
 * started for a result or, when the shopIsDialog preference is true, an inline dialog.
 * BillingStandIn records the product launched and completes purchases when asked. Main's purchase
 * check refuses those purchases, so grantPurchase is called directly to test what an accepted
 * purchase grants. openShop stores the starting intent in shopIntent, and returnToMain needs it to
 * hand the shop's result back, so the two are called in that order for the same shop.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingStandIn
import mirilor.com.grubl.live.wallpapers3d.data.MenuModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShopTest {

    /**
     * A getter, not a stored value, so each access asks the current test application for its
     * default preferences.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        // Written before any Main is built. commit, unlike apply, writes synchronously, so Main's
        // first read already sees false.
        prefs.edit().putBoolean("show_welcome", false).commit()
    }

    @After
    fun tearDown() = BillingStandIn.reset()

    private fun startMain(): Main {
        // setup() takes the activity through create, start and resume; idle then runs the
        // main-looper work that start-up posted.
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        idle()
        return main
    }

    /**
     * Set by openShop and read by returnToMain. Robolectric finds a result's request code by the
     * intent that started the activity, so the result must be delivered against this same intent.
     */
    private var shopIntent: Intent? = null

    /** The menu's Stop Ads! row opens the shop; the shop screen, when that is the form, is returned. */
    private fun openShop(main: Main): ShopActivity? {
        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        // Group 0 is tapped because Stop Ads! is the first row while ads are not removed.
        main.onGroupClick(menu, menu, 0, 0L)
        idle()
        // On the dialog path nothing is started for a result, so null is returned and the latest
        // dialog is the shop to inspect.
        val started = shadowOf(main).nextStartedActivityForResult ?: return null
        // 300 is the request code Main starts the shop with.
        assertEquals(300, started.requestCode)
        shopIntent = started.intent
        // The started intent is replayed into a new ShopActivity, so the shop sees the extras Main
        // passed.
        return Robolectric.buildActivity(ShopActivity::class.java, started.intent).setup().get()
    }

    /** The shop screen's result, as Android hands it back to Main. */
    private fun returnToMain(main: Main, shop: ShopActivity) {
        // The shop must have called finish before its result is read.
        assertTrue(shop.isFinishing)
        shadowOf(main).receiveResult(shopIntent, shadowOf(shop).resultCode, shadowOf(shop).resultIntent)
        idle()
    }

    @Test
    fun bothShopFormsListTheStandInsProductsAndPrices() {
        val main = startMain()
        val shop = openShop(main)!!
        assertEquals("$0.99", shop.findViewById<TextView>(R.id.coins5Price).text.toString()) // tokens_1
        assertEquals("$16.99", shop.findViewById<TextView>(R.id.coins250Price).text.toString()) // tokens_50
        assertEquals("$19.99", shop.findViewById<TextView>(R.id.unlockAllPrice).text.toString())
        val premium = shop.findViewById<View>(R.id.premiumSubscription)
        // sub3 and sub are format strings. The expected text uses the same format, so only the
        // inserted price is compared.
        assertEquals(main.getString(R.string.sub3, "$6.99"), premium.findViewById<TextView>(R.id.price).text.toString())
        val trial = shop.findViewById<View>(R.id.trialSubscription)
        assertEquals(main.getString(R.string.sub, "$2.99"), trial.findViewById<TextView>(R.id.price).text.toString())
        assertEquals(main.getString(R.string.token_desc1_ad, "5"), shop.findViewById<TextView>(R.id.tokenDescription).text.toString())

        // Changing the preference mid-test sends the next openShop down the dialog path with the
        // same Main, without a restart.
        prefs.edit().putBoolean("shopIsDialog", true).commit()
        assertEquals(null, openShop(main))
        val inline: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("$2.99", inline.findViewById<TextView>(ViewIds.tokens5Price).text.toString())
        assertEquals("$3.99", inline.findViewById<TextView>(ViewIds.removeAdsPrice).text.toString())
        assertEquals(main.getString(R.string.sub, "$2.99"), inline.findViewById<TextView>(ViewIds.subscriptionText).text.toString())
    }

    @Test
    fun aPurchaseFromTheShopReachesTheCheckWhichRefusesTheStandInsSignatureAndAVerifiedOneGrantsItsEntitlement() {
        val main = startMain()
        val shop = openShop(main)!!
        shop.findViewById<View>(R.id.unlockAllButton).performClick()
        returnToMain(main, shop)
        // launchedSku is read after returnToMain, once Main has acted on the shop's result.
        assertEquals("unlock_all", BillingStandIn.launchedSku)

        val purchase = BillingStandIn.completePurchase()
        // idle lets Main handle the completed purchase before the asserts below.
        idle()
        // onPurchasesUpdated checked it: the signature is not Play's, so it is consumed and grants nothing.
        assertTrue(BillingStandIn.owned.isEmpty())
        assertFalse(main.isPremium)
        assertFalse(prefs.getBoolean("unlock_all", false))

        // Behind the check
        assertTrue(main.grantPurchase(purchase))
        assertTrue(main.isPremium)
        assertTrue(prefs.getBoolean("unlock_all", false))
    }

    @Test
    fun restoreReadsOwnedItemsBackAndAVerifiedTokenPackIsCreditedForGood() {
        // Both purchases are completed before Main starts, so they are already owned when Main
        // starts up. The empty owned list afterwards shows that start-up consumed them.
        val sub = BillingStandIn.completePurchase("grubl_premium_3_months")
        val pack = BillingStandIn.completePurchase("tokens_5")
        val main = startMain()
        assertTrue(BillingStandIn.owned.isEmpty()) // refused by the check and consumed
        assertFalse(main.isPremium || main.adsRemoved)

        // Behind the check: a token pack is recorded.
        assertFalse(main.grantPurchase(pack))
        assertTrue(prefs.getString("purchases", "")!!.contains("tokens_5"))

        // The shop's restore reads it again: the pack stays credited (2 free + 5).
        val shop = openShop(main)!!
        shop.findViewById<View>(R.id.firstActionButton).performClick()
        returnToMain(main, shop)
        // 7 is the 2 tokens a new install starts with plus 5 from tokens_5. The count stays at 7
        // after the restore reads the recorded pack again, so the pack is not credited twice.
        assertEquals(7, prefs.getInt("tokens_now", 0))

        // The 3-month subscription is premium and ad-free: the menu drops its Stop Ads! row.
        assertTrue(main.grantPurchase(sub))
        assertTrue(main.isPremium && main.adsRemoved && prefs.getBoolean("user_is_ads_free", false))
        // After the grant the menu is rebuilt without the Stop Ads! row, so whichever row now
        // comes first has another key.
        assertNotEquals("Stop Ads!", (main.findViewById<ExpandableListView>(ViewIds.menuList).expandableListAdapter.getGroup(0) as MenuModel).key)
    }

    @Test
    fun theShopsRewardedButtonShowsItsAdThroughMainsAdManagerAndItsFreeTokenActionRunsMainsAdForATokenFlow() {
        val main = startMain()
        val shop = openShop(main)!!
        shop.findViewById<View>(R.id.rewardAdButton).performClick()
        // The rewarded ad shows as a dialog; its dismissal is what grants the reward.
        ShadowDialog.getLatestDialog().dismiss() // the ad's Close button: the reward is earned
        idle()
        // The shop finishes with action set to free_token, and Main reads it after returnToMain.
        assertEquals("free_token", shadowOf(shop).resultIntent.getStringExtra("action"))
        returnToMain(main, shop)
        // Free tokens: Main's rewarded ad for a token shows; once watched, one of five counts and Main offers the next one.
        assertFalse(prefs.contains("pref_ads_remain_for_1_token"))
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals(4L, prefs.getLong("pref_ads_remain_for_1_token", 0L))
        // Main then shows a dialog titled watch_next_ad, offering the following ad at once.
        assertEquals(main.getString(R.string.watch_next_ad), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_title).text.toString())
    }

    @Test
    fun theProPopupAtStartSellsRemoveAdsAndThePremiumSubscription() {
        // With show_double_mode_info true and pref_show_login false, the latest dialog after
        // start-up is the pro popup rather than the sign-in offer.
        prefs.edit().putBoolean("show_double_mode_info", true).putBoolean("pref_show_login", false).commit()
        startMain()
        val popup: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("$3.99", popup.findViewById<TextView>(ViewIds.removeAdsPrice).text.toString())
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sub3, "$6.99"),
            popup.findViewById<TextView>(ViewIds.sub3Price).text.toString())
        popup.findViewById<View>(ViewIds.removeAdsButton).performClick()
        // No idle was run, so the button launches billing synchronously, with no shop screen in
        // between.
        assertEquals("remove_ads", BillingStandIn.launchedSku)
    }
}
