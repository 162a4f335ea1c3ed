package mirilor.com.grubl.live.wallpapers3d

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.custom.PurchaseVerifier
import mirilor.com.grubl.live.wallpapers3d.data.CatItem
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.CloudBackup
import mirilor.com.grubl.live.wallpapers3d.data.MyPurchase
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos.DepthPhotosList
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.WallpaperPrevFragment
import mirilor.com.grubl.live.wallpapers3d.notifications.NotificationScheduler
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones
import ads.AdInstance
import callbacks.ActionCallback

class Main : AppCompatActivity(), ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, Categories.SelectionListener,
    InCategoryFragment.Listener, WallpaperPrevFragment.Listener, Categories.ItemListener, Categories.HostListener, PurchasesUpdatedListener, SkuDetailsResponseListener, ActivityHelper.Listener, Ringtones.Listener, HostCallback, ActionCallback {

    enum class DialogCase {
        ITEM_FREE, NOT_PAY_ITEM_PAID_ENOUGH_TOKENS, NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS, NOT_NOT_PAY_ITEM_PAID_ENOUGH_TOKENS, NOT_NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS
    }

    enum class MDialogAction {
        NO_ACTION, SHOW_NEXT_AD, GIVE_TOKEN, GIVE_TOKENS
    }

    /**
     * This is a pending action carried between flows. onPurchasesUpdated sets and consumes
     * USER_BOUGHT_PREMIUM and SHOW_THANKS_FOR_PURCHASE, resetting the mode to NONE after showing
     * the dialog.
     */
    enum class ResumeMode {
        NONE, ADS_MODE_ADS_FOR_TOKEN, NEXT_AD_IS_FOR_RINGTONE, SHOW_PROMPT_NEXT_AD, GIVE_TOKEN_FROM_ADS, SHOW_SET_VIDEO_FROM_GALLERY, SHOW_SET_WALLPAPER, USER_BOUGHT_PREMIUM, SHOW_THANKS_FOR_PURCHASE, PURCHASE, SHOW_FB, SHOW_LOGIN, SUBS_LINK, RESTORE
    }

    private var adFrequency = 5

    private var adRowInterval = 2

    private var adShowing = false

    private var adsEnabled = false

    private var adsRemoved = false

    private val colorAnim = 0

    private var depthPhotosList: DepthPhotosList? = null

    private var firstGroupIndex = 0

    private var interstitialAd: AdInstance? = null

    private var interstitialLoaded = false

    private var isPremium = false

    private var isSyncing = false

    private var lastAdIndex = 0

    private val nativeAds: MutableList<NativeAd> = ArrayList()

    private var nextAd: AdInstance? = null

    private lateinit var purchases: MutableList<Pair<String, MyPurchase>>

    private var resumeMode: ResumeMode = ResumeMode.NONE

    private var ringtoneIndex = 0

    private var selectedSku: SkuDetails? = null

    private var signedInAccount: GoogleSignInAccount? = null

    private var previewFragment: WallpaperPrevFragment? = null

    private var inCategoryFragment: InCategoryFragment? = null

    private lateinit var billingClient: BillingClient

    /**
     * Notifications are rescheduled every time the activity stops, including on rotation or when
     * moving to another app.
     */
    override fun onStop() {
        super.onStop()

        val notificationScheduler = NotificationScheduler()
        notificationScheduler.schedule(this)
    }

    private val categoryAnim = 0

    private val depthPhotosPos = 0

    private var billingReady = false

    fun setResumeMode(mode: ResumeMode) {
        this.resumeMode = mode
    }

    override fun onWallpaperPreviewRequested(category: String, category_translated: String, index: Int, wallpaper: CategoryItem?) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        // A null wallpaper leaves the transaction empty, but it is still committed.
        if (wallpaper != null) {
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            previewFragment = WallpaperPrevFragment.newInstance(index, category, category_translated, this.nativeAds)
            fragmentTransaction.replace(R.id.main_container, previewFragment!!)
            setSignInState(colorAnim)
            (findViewById<View>(R.id.all_path) as TextView).text = category_translated
            animateHeader(false)
        }
        fragmentTransaction.commit()
    }

    override fun onCatItemSelected(category: CatItem?) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (category != null) {
            // "My Videos" opens the system video picker under request code 1970. The fragment
            // transaction is committed with no changes.
            if (category.name == "My Videos") {
                (findViewById<View>(R.id.my_progress) as SpinKitView).visibility = View.INVISIBLE
                val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(intent, 1970)
            } else if (category.name == "My 3D Photos") {
                (findViewById<View>(R.id.my_progress) as SpinKitView).visibility = View.INVISIBLE
                // The "My 3D Photos" category opens the depth photo list instead of the regular
                // category grid.
                depthPhotosList = DepthPhotosList.newInstance(3, category.name, category.nameTranslated)
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                fragmentTransaction.replace(R.id.main_container, depthPhotosList!!)
                setSignInState(depthPhotosPos)
            } else {
                // Other categories only open while an ad is showing; the transaction is left uncommitted otherwise
                if (!adShowing && category.name != "My Wallpapers") {
                    return
                }
                (findViewById<View>(R.id.my_progress) as SpinKitView).visibility = View.INVISIBLE
                inCategoryFragment = InCategoryFragment.newInstance(3, category.name, category.nameTranslated, this.nativeAds)
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                fragmentTransaction.replace(R.id.main_container, inCategoryFragment!!)
                setSignInState(categoryAnim)
                (findViewById<View>(R.id.all_path) as TextView).text = category.nameTranslated
                // The category open is logged only on the regular category path, not for videos or
                // 3D photos.
                val adManager = AdManager()
                adManager.logCategoryOpened(this, category.name)
            }
        }
        // This is also reached when the category is null or a picker was started, committing an
        // empty transaction.
        fragmentTransaction.commit()
    }

    fun setSelectedIndex(index: Int) {
        ringtoneIndex = index
    }

    /**
     * Only an OK result with a non-null list grants anything. USER_CANCELED is only logged, and
     * every other response code is ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases1: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases1 != null) {
            // This is null when no account is signed in.
            val accountId = signedInAccount?.G()

            // Purchases not in the PURCHASED state, such as pending ones, are skipped and get no
            // entitlement.
            purchases1.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    val signatureVerified = PurchaseVerifier().verifyPurchase(
                        "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                        purchase.originalJson,
                        purchase.signature
                    )
                    // The signature check gates every entitlement. Unverified purchases fall
                    // through to the consume-and-report branch below.
                    if (signatureVerified) {
                        // Any of these three SKUs unlocks premium. The unlock is granted and
                        // persisted right away, without waiting for the acknowledgement result.
                        if (purchase.sku == "unlock_all" || purchase.sku == "special_offer_premium" || purchase.sku == "grubl_premium_3_months") {

                            // Only unacknowledged purchases are acknowledged, so a purchase
                            // delivered again does not trigger a second request.
                            if (!purchase.isAcknowledged) {

                                val params: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

                                billingClient.acknowledgePurchase(params) { billingResult ->
                                    onPremiumAcknowledged(billingResult)
                                }
                            }

                            isPremium = true
                            resumeMode = ResumeMode.USER_BOUGHT_PREMIUM
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("unlock_all", true).apply()
                        } else if (purchase.sku == "remove_ads") {
                            adsRemoved = true
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("user_is_ads_free", true).apply()

                            if (!purchase.isAcknowledged) {
                                val params: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

                                billingClient.acknowledgePurchase(params) { billingResult ->
                                    onRemoveAdsAcknowledged(billingResult)
                                }

                            }
                        } else if (purchase.sku == "month_sub") {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                adsRemoved = true
                                resumeMode = ResumeMode.SHOW_THANKS_FOR_PURCHASE
                                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("user_is_ads_free", true).apply()
                            }
                            if (!purchase.isAcknowledged) {
                                val params: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

                                billingClient.acknowledgePurchase(params) { billingResult ->
                                    onMonthSubAcknowledged(billingResult)
                                }

                            }
                        } else {
                            // SKUs not listed above are treated as consumables. Each one is backed
                            // up, recorded locally and then consumed so it can be bought again.
                            CloudBackup.backupPurchase(this, signedInAccount, MyPurchase(purchase.originalJson, purchase.signature), object : NoOpBooleanCallback {})

                            // The account id falls back to an empty key when no account is signed
                            // in. Entries accumulate across calls and are never removed here.
                            purchases.add(element = Pair(accountId ?: "", MyPurchase(purchase.originalJson, purchase.signature)))
                            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { billingResult, purchaseToken -> onBackupPurchaseConsumed(billingResult, purchaseToken) }
                        }

                        // This runs after every verified purchase, whatever its SKU branch set, so
                        // the last verified purchase in the batch decides the mode.
                        resumeMode = ResumeMode.SHOW_THANKS_FOR_PURCHASE

                        val adManager = AdManager()
                        // The count passed here is the size of the whole delivered batch, not the
                        // number of purchases of this SKU.
                        adManager.logPurchase(this, purchase.sku, purchases1.size, purchase.purchaseTime)

                    } else {
                        // Purchases with an invalid signature are consumed and reported
                        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { billingResult, purchaseToken -> onSkuConsumed(billingResult, purchaseToken) }
                        AdManager().logInvalidPurchase(this, purchase.sku)
                    }
                }
            }

            // The TypeToken keeps the generic Pair type for Gson. The full list is serialized,
            // including entries from earlier calls. `purchases` is lateinit, so it must be
            // initialized before billing delivers its first update.
            val json = Gson().toJson(purchases, object : TypeToken<List<Pair<String, MyPurchase>>>() {}.type)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("purchases", CloudBackup.encode(json)).apply()
            applyPurchases(purchases)

            // The mode is reset to NONE before the dialog is shown, so a later update does not
            // show it again. Other modes are left untouched.
            when (resumeMode) {
                ResumeMode.USER_BOUGHT_PREMIUM -> {
                    resumeMode = ResumeMode.NONE

                    showRateDialog(true, false, true, getString(R.string.go_premium_desc))
                }

                ResumeMode.SHOW_THANKS_FOR_PURCHASE -> {
                    resumeMode = ResumeMode.NONE

                    showRateDialog(true, false, true, getString(R.string.thank_you_purchase))
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // If no SKU was selected, nothing is logged.
            selectedSku?.let { AdManager().logPurchaseCanceled(this, it.sku) }
        }
    }

    override fun onAdShowRequested(show: Boolean, adInstance: AdInstance?, loadNext: Boolean) {
        // This hops onto the UI thread so finishBillingSetup can touch views whatever thread the
        // request came from.
        runOnUiThread { finishBillingSetup(this, loadNext, adInstance, show) }
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
    }

    override fun onCategoryItemClicked(wallpaper: CategoryItem?) {
    }

    override fun onWallpaperItemSelected(category: String, category_translated: String, index: Int, wallpaper: CategoryItem?) {
        // Only wallpapers in "My Wallpapers" can be removed. A selection in any other category
        // does nothing here.
        if (category == "My Wallpapers" && wallpaper != null) {
            showRemoveDialog(index, wallpaper)
        }
    }

    private fun onUnlockConsumed(billingResult: BillingResult, purchaseToken: String) {
    }

    private fun onPremiumConsumed(billingResult: BillingResult, purchaseToken: String) {
    }

    private fun onStandardAcknowledged(billingResult: BillingResult) {
    }

    private fun onOfferAcknowledged(billingResult: BillingResult) {
    }

    private fun onQuarterlyPremiumConsumed(billingResult: BillingResult, purchaseToken: String) {
    }

    private fun onMonthSubConsumed(billingResult: BillingResult, purchaseToken: String) {
    }

    private fun onPremiumAcknowledged(billingResult: BillingResult) {
    }

    private fun onRemoveAdsAcknowledged(billingResult: BillingResult) {
    }

    private fun onMonthSubAcknowledged(billingResult: BillingResult) {
    }

    private fun onAcknowledgeRetried(billingResult: BillingResult) {
    }

    private fun onBackupPurchaseConsumed(billingResult: BillingResult, purchaseToken: String) {
    }

    fun setWallpaperSetPending(pending: Boolean) {
        isSyncing = pending
    }

    private fun onBillingRetried(billingResult: BillingResult) {
    }

    /**
     * This flag also gates ads: it writes adsEnabled.
     */
    fun setIntroShown(shown: Boolean) {
        adsEnabled = shown
    }

    private fun onSkuConsumed(billingResult: BillingResult, purchaseToken: String) {
    }

    fun getLastAdIndex(): Int {
        return lastAdIndex
    }

    fun setAdsFree(free: Boolean) {
        adsRemoved = free
    }

    fun setPremiumUnlocked(unlocked: Boolean) {
        isPremium = unlocked
    }

    fun setRewardAd(rewardAd: AdInstance?) {
        interstitialAd = rewardAd
    }

    private fun onTopicSubscribed(topic: String, task: Task<*>) {
    }

    fun isInterstitialLoaded(): Boolean {
        return interstitialLoaded
    }

    fun setNextAd(adInstance: AdInstance?) {
        nextAd = adInstance
    }

    fun isBillingReady(): Boolean {
        return billingReady
    }

    private fun onTopicSubscribeFailed(topic: String, exception: Exception) {
    }

    private fun onTopicUnsubscribed(topic: String, task: Task<*>) {
    }

    private fun onTopicUnsubscribeFailed(topic: String, exception: Exception) {
    }

    /**
     * The index is stored in firstGroupIndex.
     */
    fun setPendingAdIndex(adIndex: Int) {
        firstGroupIndex = adIndex
    }

    private fun onSignInTaskCompleted(task: Task<*>) {
    }

    private fun onFailureIgnored(exception: Exception) {
    }
}
