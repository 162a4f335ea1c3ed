/*
 * Builds a shop screen from SkuDetails lists passed as JSON in the launching Intent, then hands
 * the user's choice back to the caller and closes. onCreate decodes both lists, reads three
 * feature flags from default SharedPreferences, hides the sections those flags turn off, and binds
 * each known product id to its price label and buttons. Each button carries its payload in its
 * View tag: a SkuDetails object for purchases, a String for actions. The click handlers read that
 * tag back, so each tag must be set before its listener can fire. The rewarded-ad button sends its
 * action only after the ad manager reports a reward.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import databinding.ShopBinding
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities

/**
 * Shop screen built from the JSON product lists in the "products" (in-app) and "subs" extras. It always returns
 * RESULT_OK with "contains_product": true carries the chosen item as JSON in "product", false
 * carries a String tag in "action".
 */
class ShopActivity : AppCompatActivity() {
    /**
     * Set first thing in onCreate, so every listener and callback below can use it without a null
     * check.
     */
    private lateinit var binding: ShopBinding

    // Type of the product list passed in as JSON
    class SkuListType : TypeToken<List<SkuDetails>>()

    /**
     * Holds the single dialog on screen, so showDialog can close it before opening another and the
     * buttons can drop the reference.
     */
    var dialog: Dialog? = null

    private val purchaseListener = View.OnClickListener { v -> onPurchaseClick(v) }

    private fun onPurchaseClick(view: View) {
        // The cast needs a SkuDetails tag, which onCreate sets on each purchase view before giving
        // it this listener.
        val details = view.tag as SkuDetails
        // SkuDetails is serialized with Gson so it can travel as a String extra, and the caller
        // must decode it the same way.
        val json = Gson().toJson(details, SkuDetails::class.java)
        val intent = Intent().apply {
            putExtra("contains_product", true)
            putExtra("product", json)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private val actionListener = View.OnClickListener { v -> onActionClick(v) }

    private fun onActionClick(view: View) {
        // Any view given actionListener must carry a String tag, or this cast throws
        // ClassCastException.
        val tag = view.tag as String
        val intent = Intent().apply {
            putExtra("contains_product", false)
            putExtra("action", tag)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun onRewardAdClick(view: View) {
        // The button stays disabled while an ad is pending, so a second tap cannot start another
        // ad, and each outcome below turns it back on.
        binding.rewardAdButton.isEnabled = false
        Main.adManager.showRewardedAd(object : AdCallback {
            override fun onRewardEarned() {
                binding.rewardAdButton.isEnabled = true
                // Loading the next ad right after the reward lets a later visit show one without
                // waiting.
                Main.adManager.loadRewardedAd()
                val tag = view.tag as String
                val intent = Intent().apply {
                    putExtra("contains_product", false)
                    putExtra("action", tag)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun onAdFailed() {
                runOnUiThread {
                    Main.adManager.loadRewardedAd()
                    binding.rewardAdButton.isEnabled = true
                    binding.adProgress.visibility = View.INVISIBLE
                    // Passing only rtl gives the dialog a single positive OK button that just
                    // closes it.
                    showDialog(getString(R.string.ads_unavailable), null, getString(R.string.ok))
                }
            }

            override fun onAdShowing(isShowing: Boolean) {
                runOnUiThread {
                    // The progress indicator follows the ad manager's showing state, and these
                    // calls are moved onto the UI thread before touching views.
                    binding.adProgress.visibility = if (isShowing) View.VISIBLE else View.INVISIBLE
                }
            }
        })
    }

    fun showDialog(msg: String?, ltr: String?, rtl: String?) {
        // A dialog is not shown on an activity that is finishing or destroyed, because it has no
        // usable window left to attach to.
        if (!isFinishing && !isDestroyed) {
            if (dialog != null) {
                dialog!!.dismiss()
                dialog = null
            }
            val b = DialogBuilder(this)
            b.setTitle(getString(R.string.info_title))
            // msg must be non-null, since the !! throws on null. The button labels may be null,
            // and a null label leaves that button out.
            b.setMessage(msg!!)
            b.setCancelable(true)
            if (rtl != null) {
                b.setPositiveText(rtl)
                b.setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        // Both buttons only close the dialog and clear the field, so the caller
                        // learns nothing about which one was pressed.
                        dialog?.dismiss()

                        dialog = null
                    }
                })
            }
            if (ltr != null) {
                b.setNegativeText(ltr)
                b.setNegativeListener(object : DialogCallback {
                    override fun onClick() {
                        dialog?.dismiss()

                        dialog = null
                    }
                })
            }
            dialog = b.show()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ShopBinding.inflate(layoutInflater)

        setContentView(binding.root)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Defaults to false, so the free-token button stays hidden unless the caller sets this
        // extra to true.
        val isAdLoaded = intent.getBooleanExtra("tokenFofFB", false)

        val listStr = intent.getStringExtra("products")

        // In-app items come first and subscriptions follow. A missing "subs" extra becomes an
        // empty list through the elvis operator, so the loop sees only the in-app items.
        val list = Gson().fromJson<List<SkuDetails>>(listStr, SkuListType().type) +
                (Gson().fromJson<List<SkuDetails>>(intent.getStringExtra("subs"), SkuListType().type) ?: emptyList())

        // All three flags default to true, so a fresh install shows the trial badge, the premium
        // subscription and the in-app section.
        var useFreeTrial =  PreferenceManager.getDefaultSharedPreferences(this@ShopActivity).getBoolean("use_free_trial", true)

        var enableSub = PreferenceManager.getDefaultSharedPreferences(this@ShopActivity).getBoolean("enable_premium_sub", true)

        val enableIAP = PreferenceManager.getDefaultSharedPreferences(this@ShopActivity).getBoolean("enable_premium_in_app", true)

        binding.settingsButton.text = intent.getStringExtra("title")
        // The "settings" tag is what onActionClick returns as the action when this button is
        // pressed.
        binding.settingsButton.tag = "settings"

        binding.settingsButton.setOnClickListener(actionListener)
        binding.firstActionButton.setOnClickListener(actionListener)
        binding.secondActionButton.setOnClickListener(actionListener)
        binding.thirdActionButton.setOnClickListener(actionListener)
        binding.rewardAdButton.setOnClickListener { v -> onRewardAdClick(v) }

        // The hidden views in both subscription cards start out gone, whatever their layout says.
        binding.trialSubscription.firstHiddenView.visibility = View.GONE
        binding.trialSubscription.secondHiddenView.visibility = View.GONE
        binding.premiumSubscription.hiddenView.visibility = View.GONE

        if (isAdLoaded) {
            binding.freeTokenFb.setOnClickListener(actionListener)
        } else {
            binding.freeTokenFb.visibility = View.GONE
        }

        if (!useFreeTrial) {
            binding.trialSubscription.trialBadge.visibility = View.GONE
        }

        if (!enableSub) {
            binding.premiumSubscription.root.visibility = View.GONE
        }

        if (!enableIAP) {
            binding.inAppSection.visibility = View.GONE
        }

        // Ads for a token: -1 means ads are off, and the row goes.
        val adsForToken = intent.getLongExtra("adsForToken", 5L)
        // The count is passed to the string as text. For example, an extra of 3 fills in "3", and
        // a missing extra fills in the default "5".
        binding.tokenDescription.text = getString(R.string.token_desc1_ad, adsForToken.toString())
        if (adsForToken == -1L) binding.rewardAdButton.visibility = View.GONE

        // Product ids not listed below are ignored. If an id appears twice, the later entry
        // overwrites the price text and button tag. The six coin rows sell Main's six token packs,
        // in order.
        for (d in list) {

            val sid = d.sku


            // A coin row whose id never arrives keeps its layout price and gets no purchase
            // listener from this loop.
            if (sid == "tokens_1") {
                binding.coins5Price.text = d.price
                binding.coins5Button.tag = d
                binding.coins5Button.setOnClickListener(purchaseListener)
            }
            else if (sid == "tokens_2") {
                binding.coins10Price.text = d.price
                binding.coins10Button.tag = d
                binding.coins10Button.setOnClickListener(purchaseListener)
            }
            else if (sid == "tokens_5") {
                binding.coins25Price.text = d.price
                binding.coins25Button.tag = d
                binding.coins25Button.setOnClickListener(purchaseListener)
            }
            else if (sid == "tokens_10") {
                binding.coins50Price.text = d.price
                binding.coins50Button.tag = d
                binding.coins50Button.setOnClickListener(purchaseListener)
            }
            else if (sid == "tokens_25") {
                binding.coins125Price.text = d.price
                binding.coins125Button.tag = d
                binding.coins125Button.setOnClickListener(purchaseListener)
            }
            else if (sid == "tokens_50") {
                binding.coins250Price.text = d.price
                binding.coins250Button.tag = d
                binding.coins250Button.setOnClickListener(purchaseListener)
            }
            else if (sid == "unlock_all") {
                if (enableIAP) {
                    binding.unlockAllPrice.text = d.price

                    binding.unlockAllCard.tag = d
                    binding.unlockAllButton.tag = d
                    binding.unlockAllButton.setOnClickListener(purchaseListener)
                    binding.unlockAllCard.setOnClickListener(purchaseListener)
                }
            }
            else if (sid == "grubl_premium_3_months") {
                // With subscriptions off, the premium card is gone and nothing is bound to it.
                if (enableSub) {
                    binding.premiumSubscription.price.text = getString(R.string.sub3, d.price)
                    binding.premiumSubscription.card.tag = d
                    binding.premiumSubscription.card.setOnClickListener(purchaseListener)
                    binding.premiumSubscription.buyButton.tag = d
                    binding.premiumSubscription.buyButton.setOnClickListener(purchaseListener)
                }
            }
            else if (sid == Utilities.Common.SUB_3_MONTHS_100 && !useFreeTrial) {
                    binding.trialSubscription.description.text = getString(R.string.sub3_desc)
                    binding.trialSubscription.price.text = getString(R.string.sub, d.price)

                    binding.trialSubscription.startButton.text = getString(R.string.start_now)
                    binding.trialSubscription.startButton.tag = d
                    binding.trialSubscription.card.tag = d
                    binding.trialSubscription.card.setOnClickListener(purchaseListener)
                    binding.trialSubscription.startButton.setOnClickListener(purchaseListener)
            }
            else if (sid == Utilities.Common.SUB_3_MONTHS_100_3_DAYS_FREE && useFreeTrial) {
                    binding.trialSubscription.description.text = getString(R.string.sub3_b_desc)
                    binding.trialSubscription.price.text = getString(R.string.sub, d.price)
                    binding.trialSubscription.startButton.text = getString(R.string.start_trial)

                    binding.trialSubscription.startButton.tag = d
                    binding.trialSubscription.card.tag = d
                    binding.trialSubscription.card.setOnClickListener(purchaseListener)
                    binding.trialSubscription.startButton.setOnClickListener(purchaseListener)
            }
        }
    }

    /**
     * Only defers to the superclass, so the base context is attached unchanged.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }
}
