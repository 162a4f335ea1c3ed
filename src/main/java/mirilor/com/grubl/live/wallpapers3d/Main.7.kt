package mirilor.com.grubl.live.wallpapers3d

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.ExpandableListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import billing.BillingListener
import billing.PurchaseListener
import com.android.billingclient.api.SkuDetails
import com.facebook.CallbackManager
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import events.EventListener
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ColorItem
import mirilor.com.grubl.live.wallpapers3d.data.FirebasePending
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.WallpaperPrevFragment
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones

class Main: AppCompatActivity(), ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
    Categories.ColorListener, InCategoryFragment.InCategoryListener, WallpaperPrevFragment.PreviewListener,
    Categories.PremiumListener, Categories.ItemListener, BillingListener, PurchaseListener,
    MainMenu.Listener, Ringtones.RingtonesListener, ActivityListener, EventListener {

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


    enum class MDialogAction
    {
        NO_ACTION,
        SHOW_NEXT_AD,
        GIVE_TOKEN,
        GIVE_TOKENS,
    }


    enum class DialogCase
    {
        ITEM_FREE,
        NOT_PAY_ITEM_PAID_ENOUGH_TOKENS,
        NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS,
        NOT_NOT_PAY_ITEM_PAID_ENOUGH_TOKENS,
        NOT_NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS
    }


    var billingReady: Boolean = false

    private var uiReady: Boolean = false

    private var counter = 0

    private var retryDelay = 5L

    private var retryLimit = 5

    private var specialOfferSku: String? = null

    private var tokenBalance = 2

    var skuDetailsList: List<SkuDetails> = ArrayList()
    private var skuDetailsList2: List<SkuDetails> = ArrayList()

    var selectedSku: SkuDetails? = null

    private var categoriesFragment: Categories? = null

    var isPremium: Boolean = false
        private set

    var proPopup: Dialog? = null
        private set

    var messageDialog: Dialog? = null

    var loginDialog: Dialog? = null

    private val nativeAds: MutableList<NativeAd> = ArrayList()

    private val colorAnim: Int
    private val categoryAnim: Int

    var isPaused: Boolean = false
    var resumeMode: ResumeMode = ResumeMode.NONE
        private set

    var callbackManager: CallbackManager? = null

    var adsEnabled: Boolean = false
        private set

    private var inCategoryFragment: InCategoryFragment? = null
    private var previewFragment: WallpaperPrevFragment? = null

    var expandedGroups: ArrayList<Int>? = null
        private set

    var pageIndex = 0
    var pageCount = 0
    var ringtoneIndex = 0
    var lastAdIndex = 0
    var pendingRequest = 0
        private set
    var selectedIndex = 0

    var shouldRefresh = false

    var currentCategory: CategoryItem? = null
        private set

    var isPremiumChecked: Boolean = false
        private set
    var adShowing: Boolean = false
        private set

    private var signedInAccount: GoogleSignInAccount? = null

    var pendingVideoPath: String? = null
        private set

    var pendingIntent: Intent? = null


    private var pending: FirebasePending? = null

    /**
     * Does nothing while the activity is finishing, destroyed or paused. Any popup already open is
     * dismissed first, so only one is ever held in proPopup.
     */
    private fun showProPopup() {
        if (isFinishing || isDestroyed || isPaused) return
        proPopup?.dismiss()

        // lastOrNull means that if a SKU appears more than once, the last entry wins. One-time
        // products are read from skuDetailsList and subscriptions from skuDetailsList2.
        val popupRemoveAds = skuDetailsList.lastOrNull { it.sku == "remove_ads" }
        val popupAllInOne = skuDetailsList.lastOrNull { it.sku == "unlock_all" }
        val popupSub1 = skuDetailsList2.lastOrNull { it.sku == "month_sub" }
        val popupSub3 = skuDetailsList2.lastOrNull { it.sku == "grubl_premium_3_months" }

        val view: View = layoutInflater.inflate(R.layout.ad_pro_popup, null)
        val builder = DialogBuilder(this)
            .setMessage("")
            .setLayout(R.layout.fancy_minimal)
        proPopup = builder
            .setCustomView(view)
            .setHeaderDrawable(R.drawable.header_blue)
            .setCancelable(true)
            .show()

        // Without a matching product, the price view keeps whatever text the layout gives it.
        if (popupRemoveAds != null)
            view.findViewById<TextView>(ViewIds.removeAdsPrice).text = popupRemoveAds.price


        view.findViewById<RelativeLayout>(ViewIds.shopButton).setOnClickListener {
            proPopup?.dismiss()
            showShopDialog()
        }

        view.findViewById<RelativeLayout>(ViewIds.removeAdsButton).setOnClickListener {
            onSkuPurchaseConfirm(this, popupRemoveAds, it)
        }

        if (popupSub3 != null && popupSub3.sku == "grubl_premium_3_months") {
            view.findViewById<TextView>(ViewIds.sub3Price).text =
                getString(R.string.sub3, popupSub3.price)
            view.findViewById<RelativeLayout>(ViewIds.sub3Button).setOnClickListener {
                onSkuPurchaseDialogClick(this, popupSub3, it)
            }
        } else {
            // Hides the three-month subscription row when that product is not available
            view.findViewById<RelativeLayout>(ViewIds.sub3Button).layoutParams.height = 0
        }

        view.findViewById<TextView>(ViewIds.dismissButton).setOnClickListener {
            onDialogDismiss(this, it)
        }
    }

    /**
     * With no pending offer, the product comes from specialOfferSku. With a pending offer, it
     * comes from pending.sku and the pending title and message are used. A pending offer whose sku
     * is null shows nothing.
     */
    private fun showSpecialOffer() {
        val pending = pending
        if (pending == null) {
            var price = ""
            var offerSkuDetails: SkuDetails? = null
            // The first match wins here, unlike the lastOrNull lookups in showProPopup.
            for (sku in skuDetailsList) {
                if (sku.sku == specialOfferSku) {
                    price = sku.price
                    offerSkuDetails = sku
                    break
                }
            }
            val msg: String = StringBuilder()
                .append(getString(R.string.special_offer_desc1)).append("\n")
                .append(getString(R.string.special_offer_desc2, price)).toString()

            // The message is already built, but no dialog appears unless the SKU was found in
            // skuDetailsList.
            if (offerSkuDetails == null) return
            showPurchaseDialog(getString(R.string.special_offer_title), msg, getString(R.string.not_now), getString(R.string.get_it), offerSkuDetails)
        } else if (pending.sku != null) {
            var price = ""
            var offerSkuDetails: SkuDetails? = null
            for (sku in skuDetailsList) {
                if (sku.sku == pending.sku) {
                    price = sku.price
                    offerSkuDetails = sku
                    break
                }
            }
            val msg = pending.msg + "\n" +
                    getString(
                        R.string.special_offer_desc_firebase,
                        price
                    )

            if (offerSkuDetails == null) return
            showPurchaseDialog(
                pending.title, msg, getString(R.string.not_now), getString(R.string.get_it), offerSkuDetails
            )

        }
    }

    override fun onColorSelected(item: ColorItem?) {
        // Selections are ignored until the UI is ready.
        if (!uiReady) return
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        if (item != null) {
            inCategoryFragment = InCategoryFragment.newInstance(
                3,
                item.colorName,
                item.colorNameTranslated,
                nativeAds
            )
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            ft.replace(R.id.main_container, inCategoryFragment!!)
            setPositionMode(colorAnim)
            this@Main.findViewById<TextView>(ViewIds.toolbarTitle).setText(item.colorNameTranslated)
        }
        // A null item still commits, as an empty transaction, so the screen stays unchanged.
        ft.commit()
    }

    override fun onDownloadStatusChanged(id: Int, name: String) {
        updateDownloadStatus(id, name)
    }

    fun showLoginDialog() {
        if (isFinishing || isDestroyed) return
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
        // An existing dialog is reused and re-shown instead of being rebuilt. If show() throws,
        // the exception is swallowed and a new dialog is built below.
        if (loginDialog != null) {
            try {
                if (!loginDialog?.isShowing!!) {
                    loginDialog?.show()
                }
                return
            } catch (e: Exception) {
            }
        }
        val builder = DialogBuilder(this)
            .setTitle(getString(if (signedInAccount == null) R.string.first_message_thank9 else R.string.disconnect_warn))
        val policy = Html.fromHtml(getString(R.string.privacy_policy_d), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
        loginDialog = builder
            .setSpannedMessage(policy)
            .setNegativeText(getString(R.string.close))
            .setPositiveIcon(if (signedInAccount == null) R.mipmap.g_sign_in else R.mipmap.g_sign_out)
            .setCancelable(true)
            .setPositiveListener(object : DialogCallback {
                override fun onClick() {
                    if (signedInAccount == null) {
                        refreshProfile()
                    } else {
                        refreshBillingState()
                    }
                    loginDialog?.dismiss()
                    loginDialog = null
                }
            })
            .setNegativeListener(object : DialogCallback {
                override fun onClick() {
                    // Closing the dialog stores pref_show_login as false.
                    PreferenceManager.getDefaultSharedPreferences(this@Main).edit()
                        .putBoolean("pref_show_login", false).apply()
                    loginDialog?.dismiss()
                    loginDialog = null
                }
            })
            .show()
    }

    /**
     * The message must be non-null, or the !! throws. Each button is added only when its text is
     * non-null. Any earlier message dialog is closed first, and resumeMode is reset to NONE.
     */
    fun showMessageDialog(title: String?, message: String?, negativeText: String?, positiveText: String?, action: MDialogAction) {
        if (isFinishing || isDestroyed) return
        if (messageDialog != null) {
            messageDialog?.dismiss()
            messageDialog = null
        }
        resumeMode = ResumeMode.NONE
        val builder = DialogBuilder(this)
        // Only GIVE_TOKENS uses the caller's title. The other actions use fixed string resources,
        // so title is ignored for them.
        if (action == MDialogAction.SHOW_NEXT_AD) {
            builder.setTitle(getString(R.string.watch_next_ad))
        } else if (action == MDialogAction.GIVE_TOKEN) {
            builder.setTitle(getString(R.string.got_token_title))
        } else if (action == MDialogAction.GIVE_TOKENS) {
            builder.setTitle(title)
        } else {
            builder.setTitle(getString(R.string.info_title))
        }
        builder.setMessage(message!!)
        builder.setCancelable(true)
        if (positiveText != null) {
            builder.setPositiveText(positiveText)
            builder.setPositiveListener(MessageActionCallback(action, this))
        }
        if (negativeText != null) {
            builder.setNegativeText(negativeText)
            builder.setNegativeListener(object : DialogCallback {
                override fun onClick() {
                    messageDialog?.dismiss()
                    messageDialog = null
                }
            })
        }
        messageDialog = builder.show()
    }


    /**
     * Requests a rewarded ad for the ringtones section.
     */
    override fun onRingtoneAdRequested() {
        // The mode is set before showRewardedAd runs, so it is already in place during that call.
        resumeMode = ResumeMode.NEXT_AD_IS_FOR_RINGTONE
        showRewardedAd()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onWallpaperSelected(
        catName: String, catNameTranslated: String,
        id: Int, item: CategoryItem?
    ) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        if (item != null) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            previewFragment = WallpaperPrevFragment.newInstance(
                id,
                catName,
                catNameTranslated,
                nativeAds
            )
            ft.replace(R.id.main_container, previewFragment!!)
            setPositionMode(categoryAnim)
            this@Main.findViewById<TextView>(ViewIds.toolbarTitle).setText(catNameTranslated)

            animateHeader(false)
        }
        // As in onColorSelected, a null item commits an empty transaction.
        ft.commit()
    }

    fun onItemSelected(mItem: CategoryItem) {
        this.currentCategory = mItem
        // Premium users get the add prompt whatever the item's token cost.
        if (getShopingAbility().isPremium()) {
            val p = getString(R.string.prompt_add_premium, mItem.theme_name)
            showCategoryDialog(
                p,
                getString(R.string.no),
                getString(R.string.add_it)
            )
        } else {
            val adsMode =
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("show_rewarded", false)
            // Items costing 0 tokens are free whatever the balance or ads mode. Otherwise the
            // "show_rewarded" preference (default false) picks the NOT_PAY cases over the
            // NOT_NOT_PAY ones. A balance below 1 picks the "not enough tokens" variant, so the
            // starting balance of 2 counts as enough.
            if (mItem.tokens == 0) {
                showItemDialog(DialogCase.ITEM_FREE)
            } else if (adsMode) {
                if (tokenBalance < 1) showItemDialog(DialogCase.NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS) else showItemDialog(DialogCase.NOT_PAY_ITEM_PAID_ENOUGH_TOKENS)
            } else {
                if (tokenBalance < 1) showItemDialog(DialogCase.NOT_NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS) else
                    showItemDialog(DialogCase.NOT_NOT_PAY_ITEM_PAID_ENOUGH_TOKENS)
            }
        }
    }


    override fun onPurchaseStateChanged(visible: Boolean) {
        showMainScreen(visible)
    }

    override fun onPremiumRequired() {
        showMainFragment(true)
    }

    override fun onDismissRequested() {
        showRateDialog(false, false, false, null)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intentIn: Intent?) {
        super.onActivityResult(requestCode, resultCode, intentIn)
        when {
            // Google sign-in result
            requestCode == 174 -> {
                val signInAccountTask =
                    Auth.GoogleSignInApi.getSignInResultFromIntent(intentIn)
                // The !! throws if the result cannot be read from the intent. Any unsuccessful
                // sign-in leads to a sign-out.
                if (signInAccountTask!!.isSuccess) {
                    signedInAccount = signInAccountTask.signInAccount
                    handleSignInResult(false)
                } else
                    signOutOnUiThread()
            }
            // Video picked from the gallery
            requestCode == 1970 -> {
                val returnValue = intentIn?.data
                // The string template turns a null Uri into the text "null", so pendingVideoPath
                // is overwritten even when nothing was picked. The resume step runs only when both
                // the Uri and its path are non-null.
                pendingVideoPath = "$returnValue"
                if (returnValue != null && returnValue.path != null) {
                    handleResumeMode(ResumeMode.SHOW_SET_VIDEO_FROM_GALLERY)
                }
            }
            // This branch needs both RESULT_OK and a non-null intent. A cancelled 300 result falls
            // through to the Facebook callback manager below.
            requestCode == 300 && resultCode == Activity.RESULT_OK -> if (intentIn != null) {
                pendingIntent = intentIn
                // "contains_product" takes priority over "action". Unknown or missing actions are
                // ignored.
                if (intentIn.getBooleanExtra("contains_product", false)) {
                    handleResumeMode(ResumeMode.PURCHASE)
                } else {
                    val extra = intentIn.getStringExtra("action")
                    if (extra != null) when (extra) {
                        "free_token" -> handleResumeMode(ResumeMode.ADS_MODE_ADS_FOR_TOKEN)
                        "restore_btn" -> handleResumeMode(ResumeMode.RESTORE)
                        "subs_link" -> handleResumeMode(ResumeMode.SUBS_LINK)
                        "settings" -> handleResumeMode(ResumeMode.SHOW_LOGIN)
                        "free_token_fb" -> handleResumeMode(ResumeMode.SHOW_FB)
                    }
                }
            }
            else ->
                callbackManager?.onActivityResult(
                    requestCode, resultCode, intentIn
                )
        }
    }



}
