package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingStandIn
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumManagerTest {
    @After
    fun tearDown() = BillingStandIn.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openPaywall(): Activity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        idle()
        PremiumManager.openPremiumScreen(host, "reward-dialog-chooser-be-premium")
        val intent = shadowOf(host).nextStartedActivity
        val paywall = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle()
        return paywall
    }

    @Test
    fun paywallShowsTheOfferWithItsPriceAndTrial() {
        val paywall = openPaywall()
        assertEquals("$29.99", paywall.findViewById<TextView>(R.id.ph_price).text.toString())
        assertEquals("Start 7-day free trial", paywall.findViewById<Button>(R.id.ph_cta).text.toString())
        assertFalse(PremiumManager.isPremium())
    }

    @Test
    fun paidPurchaseTurnsThePremiumStatusOnAndClosesThePaywall() {
        val paywall = openPaywall()
        val seen = mutableListOf<Boolean>()
        PremiumHelper.getInstance().premiumStatus.subscribe { seen += it }
        paywall.findViewById<Button>(R.id.ph_cta).performClick()
        assertEquals("premium_yearly_7_days_trial", BillingStandIn.launchedSku)
        idle()
        assertFalse("nothing is bought until paid", PremiumManager.isPremium())

        BillingStandIn.completePurchase()
        idle()
        assertTrue(PremiumManager.isPremium())
        assertEquals(listOf(false, true), seen)
        assertTrue(paywall.isFinishing)
    }
}
