package mirilor.com.grubl.live.wallpapers3d

import android.app.Dialog
import android.view.View
import android.widget.ExpandableListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import billing.AcknowledgePurchaseParams
import billing.ConsumeParams
import billing.PurchasesUpdatedListener
import billing.SkuDetailsResponseListener
import callbacks.ActionListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdError
import com.google.android.play.core.review.ReviewManagerFactory
import events.EventHandler
import fullscreen.ContentCallback
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.PurchaseVerifier
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ShopingAbility
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.WallpaperPrevFragment
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones
import interstitial.Interstitial
import prefs.PreferenceHelper
import rewarded.Reward
import rewarded.RewardedAdHolder

import kotlin.Pair

class Main : AppCompatActivity(), ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener, Categories.CategoryListener,
    InCategoryFragment.Listener, WallpaperPrevFragment.Listener, Categories.MenuListener, Categories.SelectionListener,
    PurchasesUpdatedListener, SkuDetailsResponseListener,
    ActionListener, Ringtones.Listener, ActivityListener, EventHandler {

    private var adLoading: Boolean = false
    private var selectedPosition:Int = 0

    private var tokenAdPending = false
    private var adShowing: Boolean = false

    private var adCount: Int = 0

    private var isInterstitialLoading: Boolean = false

    private var earnedTokens = 0
    private var interstitialAd2: Interstitial? = null

    private var rewardedAd: RewardedAdHolder? = null

    private lateinit var billingClient: BillingClient

    private var skuDetailsList: List<SkuDetails>? = null

    private var rateCount = 0

    private var currentCategory: CategoryItem? = null

    private var isPremium = false

    private var active = false

    // Rewarded ads still to watch before one token is granted
    private var adsRemainingForToken = 5L

    private var adsPerToken = 5L

    private var tokenBalance = 2

    private fun showStoreOutDialog(main: Main) {
        main.showActionDialog(null,
            main.getString(R.string.store_out),
            null,
            main.getString(R.string.ok),
            MDialogAction.NO_ACTION)
    }

    private fun showRemoveDialog(index: Int, item: CategoryItem?) {
        if (this.isFinishing) return
        val builder = DialogBuilder(this)
        // item must be non-null; a null item throws before any dialog is built.
        val title = getString(R.string.remove_confirm, item?.theme_name!!)
        builder.setMessage(title)
            .setNegativeText(getString(R.string.remove_no))
            .setPositiveText(getString(R.string.remove_ok))
            .setCancelable(true)
            .onPositive(object : DialogCallback {
                override fun onConfirm() {
                    try{
                        // Any failure while removing is swallowed, and the dialog is already
                        // dismissed.
                        getInCategoryFragment(this@Main)?.removeWallpaper(item?.theme_name!!, index)
                    }catch (ignored: Exception)
                    {

                    }

                }
            })
            .onNegative(NoOpActionB())
            .show()
    }

    /**
     * tryLabel and buyLabel must be non-null; the !! calls throw otherwise.
     */
    private fun showPurchaseDialog(title: String, message: String, tryLabel: String?, buyLabel: String?, details: SkuDetails) {
        if (this.isFinishing || this.isDestroyed) return
        AdManager().prepare()

        DialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeText(tryLabel!!)
            .setPositiveText(buyLabel!!)
            .setCancelable(true)
            .onPositive(object : DialogCallback {
                override fun onConfirm() {
                    launchPurchaseForDetails(this@Main, details)
                }
            })
            .onNegative(NoOpActionA())
            .show()
    }
    /**
     * Returns null when first is true or the activity is finishing, so callers must handle a
     * missing dialog.
     */
    private fun showRestoringDialog(restore : Int,first: Boolean): Pair<ProgressBar,Dialog>? {
        if (first) {

            return null
        }
        if (this.isFinishing) return null
        // The loading spinner is hidden so it does not stay visible behind the dialog.
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
        val view = layoutInflater.inflate(R.layout.progress_dialog, null)
        view.findViewById<TextView>(ViewIds.progressMessage).text = getString(R.string.restoring)
        val bar = view.findViewById<ProgressBar>(ViewIds.progressBar)

        bar.isIndeterminate = true
        val dialog = DialogBuilder(this)
            .setView(view)
            .setCancelable(true)
            .show()
        return Pair(bar,dialog)
    }
    private fun querySubscriptions() {

        val subscriptionSkus = ArrayList<String>()
        subscriptionSkus.add("month_sub")
        subscriptionSkus.add("grubl_premium_3_months")
        val params = SkuDetailsParams.newBuilder().setSkusList(subscriptionSkus).setType("subs")
        // The result for both subscription SKUs is passed to handlePurchases, which then checks
        // the owned purchases.
        billingClient.querySkuDetailsAsync(params.build()) { d, l -> handlePurchases(this@Main, d, l) }

    }

    /**
     * Entitlements are rebuilt from scratch here, but only when the SKU query returned code 0 (OK)
     * with a non-null list. On any other result the stored flags are left as they were.
     * queryInAppPurchases runs in both cases.
     */
    private fun handlePurchases(main: Main, response: BillingResult, skuIds: List<SkuDetails>?) {
        if (response.responseCode == 0 && skuIds != null) {
            main.skuDetailsList = skuIds
            // Both flags are cleared before the loop so that a subscription missing from
            // queryPurchases (for example, expired) leaves the user without ads-free or
            // unlock-all.
            PreferenceHelper.getPreferences(main).edit().putBoolean("user_is_ads_free", false).apply()
            main.setAdsFree(false)
            PreferenceHelper.getPreferences(main).edit().putBoolean("unlock_all", false).apply()
            main.setPremiumUnlocked(false)

            val result = billingClient.queryPurchases("subs")
            val purchases = result.purchasesList
            if (purchases != null) {
                for (purchase in purchases) {
                    "${purchase.sku} : ${purchase.purchaseState} : ${purchase.h()}"
                    val encoded = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkIcAHLZ1bo+28fnAfcNut6Nv8AO0qJvR3deuTqIFrDskCZ6tk6cLbJuhwnJLtLKinFkfldCOC3wp2ciF0kCzPKu3Xw2mVk6rC809HS2A3o88Gzz0hQtMOwnb2Ej7JW3GNcWXXuTRoB4W3N0fKzwRpS1vSGDuWnB9sfIQKzYgR0nIyhNb7pgRP/DSpoJHKLBxm6SIvHtvLZCet9MwvTir4jx9UMvCIo5BX+8WDUmjb/I3QmaD6/8n7eDjkflBYCFV0rfuh9X7CHzCTI7D0p9XNQVemoSOP1KERRvwHeIXCJLiJHlGC+3VYE3U+P0wbBegiHqaTRabhc7vOYtt4xmEHwIDAQAB"
                    // A purchase whose signature does not verify is consumed
                    if (!PurchaseVerifier().verify(encoded, purchase.originalJson, purchase.signature)) {
                        billingClient.consumeAsync(
                            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        ) { d, t -> onMonthSubConsumed(d, t) }
                        AdManager().markOwned(main, purchase.sku)
                    } else {
                        // "month_sub" grants ads-free only, while "grubl_premium_3_months" grants
                        // both ads-free and unlock-all. The in-memory flags are set only for the
                        // PURCHASED state.
                        if (purchase.sku == "month_sub") {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                main.setAdsFree(true)
                                // Play Billing refunds purchases left unacknowledged for three
                                // days, so each purchased subscription is acknowledged once, if it
                                // isn't already.
                                if (!purchase.isAcknowledged) {
                                    val ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                                    billingClient.acknowledgePurchase(ackParams) { d -> onAcknowledgeRetried(d) }
                                }
                            }
                            PreferenceHelper.getPreferences(main).edit().putBoolean("user_is_ads_free", true).apply()
                        } else if (purchase.sku == "grubl_premium_3_months") {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                main.setAdsFree(true)
                                main.setPremiumUnlocked(true)
                                if (!purchase.isAcknowledged) {
                                    val ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                                    billingClient.acknowledgePurchase(ackParams) { d -> onBillingRetried(d) }
                                }
                            }
                            PreferenceHelper.getPreferences(main).edit().putBoolean("user_is_ads_free", true).apply()
                            PreferenceHelper.getPreferences(main).edit().putBoolean("unlock_all", true).apply()
                        } else {
                            // Any SKU other than the two subscriptions is consumed so it can be
                            // bought again.
                            billingClient.consumeAsync(
                                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                            ) { d, t -> onSkuConsumed(d, t) }
                        }
                    }
                }
            }
        }
        queryInAppPurchases()
    }

    private fun showRateDialog(shown: Boolean, firstRun: Boolean, customTitle: Boolean, titleText: String) {
        if (this.isFinishing || this.isDestroyed) return
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
        val prefs = PreferenceHelper.getPreferences(this)
        val lastShown = prefs.getLong("last_rate_shown", 0L)
        val now = System.currentTimeMillis()
        // The first call only records the timestamp. On a first run it then exits without showing,
        // so the automatic prompt cannot appear until a day later.
        if (lastShown == 0L) {
            prefs.edit().putLong("last_rate_shown", now).apply()
            if (firstRun) {
                // super.onBackPressed skips this activity's own back handling and closes the
                // screen directly.
                super.onBackPressed()
                return
            }
        }
        var titleVal = titleText
        if (!customTitle) {
            titleVal = getString(R.string.rate_title)
        }
        // The dialog shows at most once a day (1000 * 60 * 60 * 24 = 86,400,000 ms), only while
        // show_rate is true and rateCount is 0. Passing shown forces it regardless.
        val shouldShow = (prefs.getBoolean("show_rate", true) &&
                (now - lastShown > (1000L * 60L * 60L * 24L)) &&
                rateCount == 0) || shown
        if (shouldShow) {
            val db = DialogBuilder(this)
            db.setTitle(titleVal)
                .setMessage(getString(R.string.rate_desc))
                .setNegativeText(getString(R.string.rate_btn_later))
                .setPositiveText("⭐⭐⭐⭐⭐")
                .setCancelable(true)
                .onPositive(object : DialogCallback {
                    override fun onConfirm() {
                        try {
                            // If applying billing flags throws on a first run, purchases are
                            // refreshed instead.
                            applyBillingFlags(this@Main, false, firstRun)
                        } catch (e: Exception) {
                            if (firstRun) refreshPurchases2(this@Main)
                        }
                    }
                })
                .onNegative(RateShownAction(prefs, now, firstRun, this))
                .show()
        } else if (firstRun) {
            super.onBackPressed()
        }
    }

    private fun showRewardedAd() {

        val ad = rewardedAd
        if (ad != null) {
            adLoading = true

            ad.setContentCallback(object : ContentCallback() {

                override fun onAdShown() {
                    setActive(this@Main, true)
                }

                override fun onAdFailedToShow(adError: AdError) {
                    setActive(this@Main, true)
                    if (!isFreeMode(this@Main)) return
                    adLoading = false
                    setResumeMode(ResumeMode.NONE)
                    this@Main.showActionDialog(
                        null,
                        this@Main.getString(R.string.ads_unavailable),
                        null,
                        this@Main.getString(R.string.ok),
                        MDialogAction.NO_ACTION
                    )
                }
                override fun onAdDismissed() {
                    adLoading = false
                    setActive(this@Main, true)
                    // A rewarded ad can be shown only once, so the holder is dropped after
                    // dismissal and a new one must be loaded.
                    rewardedAd = null
                    restoreSavedState(this@Main)
                }
            })

            rewardedAd!!.show(this@Main) { item -> onRewardedAdResult(this@Main, item) }
        } else {
            if (resumeMode == ResumeMode.ADS_MODE_ADS_FOR_TOKEN) {
                showActionDialog(
                    null,
                    getString(R.string.ads_unavailable),
                    null,
                    getString(R.string.ok),
                    MDialogAction.NO_ACTION
                )
            } else {
                AdManager().logShown(1, "admob")
                if (resumeMode != ResumeMode.NEXT_AD_IS_FOR_RINGTONE) {
                    // A null currentCategory adds no tokens, but the count, the timestamp and the
                    // wallpaper add still run.
                    currentCategory?.let{earnedTokens += it.tokens }
                    PreferenceHelper.getPreferences(this)
                        .edit()
                        .putInt("earned_tokens", earnedTokens)
                        .apply()
                    PreferenceHelper.getPreferences(this)
                        .edit()
                        .putLong("lastAd", System.currentTimeMillis())
                        .apply()
                    addToMyWallpapers(currentCategory)
                    resumeMode = ResumeMode.SHOW_SET_WALLPAPER
                }
            }

            // A pending token ad skips the reload here.
            if (tokenAdPending) return
            loadRewardedAd()
        }
    }

    /**
     * In token mode the counter is read from preferences, defaulting to adsPerToken, so progress
     * survives restarts. With adsPerToken 5 and nothing stored, the first reward stores 4. The
     * fifth reward reaches 0, stores 5 again and switches to GIVE_TOKEN_FROM_ADS.
     */
    private fun onRewardedAdResult(main: Main, reward: Reward) {
        if (main.getResumeMode() == ResumeMode.ADS_MODE_ADS_FOR_TOKEN) {
            main.adsRemainingForToken = PreferenceHelper.getPreferences(main)
                .getLong("pref_ads_remain_for_1_token", main.adsPerToken) - 1L
            PreferenceHelper.getPreferences(main).edit()
                .putLong("pref_ads_remain_for_1_token", main.adsRemainingForToken).apply()
            if (main.adsRemainingForToken < 1L) {
                main.adsRemainingForToken = main.adsPerToken
                main.setResumeMode(ResumeMode.GIVE_TOKEN_FROM_ADS)
                PreferenceHelper.getPreferences(main).edit()
                    .putLong("pref_ads_remain_for_1_token", main.adsRemainingForToken).apply()
                AdManager().logShown(1, "unity")
            } else {
                main.setResumeMode(ResumeMode.SHOW_PROMPT_NEXT_AD)
            }
        } else {
            AdManager().logShown(1, "admob")
            // Ringtone ads grant nothing here; the ringtone flow handles its own result.
            if (main.getResumeMode() != ResumeMode.NEXT_AD_IS_FOR_RINGTONE) {
                val item = main.getCurrentItem()
                // With no current item no tokens are added, but earned_tokens and lastAd are still
                // written.
                if (item != null) {
                    main.earnedTokens += item.tokens
                }
                PreferenceHelper.getPreferences(main).edit().putInt("earned_tokens", main.earnedTokens).apply()
                PreferenceHelper.getPreferences(main).edit().putLong("lastAd", System.currentTimeMillis()).apply()
                main.addToMyWallpapers(main.getCurrentItem())
                main.setResumeMode(ResumeMode.SHOW_SET_WALLPAPER)
            }
        }
    }

    private fun getShopingAbility(): ShopingAbility {
        return ShopingAbility(isPremium, tokenBalance)
    }

    /**
     * The review flow is launched only if the request succeeds, and a failed request is dropped
     * silently. Completion of the flow does not reveal whether the user actually rated.
     */
    private fun requestReview(rewardFlag: Boolean, exitAfter: Boolean) {
        val manager = ReviewManagerFactory.create(applicationContext)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val flow = manager.launchReviewFlow(this, task.result)
                flow.addOnCompleteListener { flowTask -> onRateTaskComplete(rewardFlag, this, exitAfter, flowTask) }
            }
        }
    }

    private fun showThemeDialog(theme: String) {
        if (this.isFinishing || this.isDestroyed) return
        val titleView = DialogBuilder(this).setTitle(getString(R.string.select_screen_title))
        val content = getString(R.string.select_screen_msg, "Video From Gallery")

        titleView
            .setMessage(content)
            .setNegativeText(getString(R.string.select_screen_btn_lock))
            .setPositiveText(getString(R.string.select_screen_btn_home))
            .setCancelable(true)
            .onPositive(object : DialogCallback {
                override fun onConfirm() {
                    val main = this@Main
                    // The positive (home) button stores the theme under "current_theme" and the
                    // negative (lock) button under "current_theme_2". commit writes synchronously,
                    // unlike the apply calls elsewhere.
                    PreferenceHelper.getPreferences(main).edit().putString("current_theme", theme).commit()
                    // Sign-in state is refreshed only when premium hasn't been checked and no ad
                    // is ready.
                    if (!main.isPremiumChecked() && !main.isAdsReady()) refreshSignInState(main, false)
                }
            })
            .onNegative(object : DialogCallback {
                override fun onConfirm() {
                    val main = this@Main
                    PreferenceHelper.getPreferences(main).edit().putString("current_theme_2", theme).commit()
                    if (!main.isPremiumChecked() && !main.isAdsReady()) {
                        refreshSignInState(main, false)
                    }
                }
            })
            .show()
    }

    enum class MDialogAction {
        NO_ACTION,
        SHOW_NEXT_AD,
        GIVE_TOKEN,
        GIVE_TOKENS
    }
    enum class ResumeMode {
        NONE,
        ADS_MODE_ADS_FOR_TOKEN,
        NEXT_AD_IS_FOR_RINGTONE,
        SHOW_PROMPT_NEXT_AD,
        GIVE_TOKEN_FROM_ADS,
        SHOW_SET_VIDEO_FROM_GALLERY,
        SHOW_SET_WALLPAPER,
        USER_BOUGHT_PREMIUM,
        SHOW_THANKS_FOR_PURCHASE,
        PURCHASE,
        SHOW_FB,
        SHOW_LOGIN,
        SUBS_LINK,
        RESTORE
    }
    /**
     * Stays null until a flow sets a mode, so a null mode matches none of the ResumeMode checks.
     */
    private var resumeMode: ResumeMode? = null
}
