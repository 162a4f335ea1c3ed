package mirilor.com.grubl.live.wallpapers3d

import android.annotation.SuppressLint
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.PurchaseVerifier
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.CloudBackup
import mirilor.com.grubl.live.wallpapers3d.data.MyPurchase
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.WallpaperPrevFragment
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.i0_2
import kotlinx.coroutines.launch

class Main : AppCompatActivity(), ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener, Categories.Callbacks, InCategoryFragment.Listener,
    WallpaperPrevFragment.Listener, Categories.CategoryListener, Categories.ItemListener, r1.f_2, r1.g_2,
    MainDialog.Listener, Ringtones.Listener, MainListener, g9.a_2 {

    var mInterstitialAd: r4.a_2? = null
    private var mInterstitialAd2: r4.a_2? = null
    private var mRewardedAd: x4.b_2? = null
    private var adCount = 0
    private var pendingRequest = 0
    private var delay = 5L
    private var lastAds = 30 * 1000L
    private var adsEvery = 5
    private var adsEveryList = 2

    // Available tokens for [CategoryItem]s.
    private var tokens = 2

    // Item the user asked for
    private var itemRequested: CategoryItem? = null

    // Dialog currently shown
    private var dialog: Dialog? = null

    // If true all items are unlocked
    private var mIsPremium: Boolean = false

    // If true will not show ads
    private var removeAds: Boolean = false

    // Fragments shown in the activity:
    private var wallpaperPrevFragment: WallpaperPrevFragment? = null
    private var ringtonesFragment: Ringtones? = null

    // Billing vars:
    private lateinit var billingClient: BillingClient

    // Show ads if true
    private var showAds: Boolean = false


    // Google signInAccount:
    private var googleSignInAccount: GoogleSignInAccount? = null

    private var myPurchases2 : List<Pair<String, MyPurchase>>?= null
    private var myWallpapers2 : List<Pair<String, CategoryItem>>?= null
    private var categoryId: Int = 0
    enum class DialogCase {
        ITEM_FREE,
        NOT_PAY_ITEM_PAID_ENOUGH_TOKENS,
        NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS,
        NOT_NOT_PAY_ITEM_PAID_ENOUGH_TOKENS,
        NOT_NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS
    }
    @SuppressLint("SetTextI18n")
    private fun showItemDialog(dc: DialogCase) {

        if (!isFinishing && !isDestroyed) {
            dialog?.dismiss()


            val dialogView = layoutInflater.inflate(R.layout.ad_dialog, null)
            val builder = DialogBuilder(this)
                .setMessage(getString(R.string.prompt_add_premium,itemRequested?.theme_name))
                .setView(dialogView).setCancelable(true).setCanceledOnTouchOutside(true)
            dialog = builder.show()

            val wallpaperBtn = dialogView.findViewById<Button>(ViewIds.okButton)
            wallpaperBtn.text = getString(R.string.ads_ok)
            when(dc) {
                DialogCase.ITEM_FREE -> {
                    dialogView.findViewById<Button>(ViewIds.tokensButton).visibility = View.INVISIBLE
                    if (removeAds) {
                        wallpaperBtn.compoundDrawables[0]?.alpha = 0
                    }
                }
                DialogCase.NOT_PAY_ITEM_PAID_ENOUGH_TOKENS -> {
                    dialogView.findViewById<Button>(ViewIds.tokensButton).setOnClickListener {
                        dialog?.dismiss()
                        addToMyWallpapers(getCurrentItem())
                    }
                }
                DialogCase.NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS -> {
                    dialogView.findViewById<Button>(ViewIds.tokensButton).text = getString(R.string.get_tokens)
                    dialogView.findViewById<Button>(ViewIds.tokensButton).setOnClickListener {
                        dialog?.dismiss()
                        showShopDialog()
                    }
                }
                DialogCase.NOT_NOT_PAY_ITEM_PAID_ENOUGH_TOKENS -> {
                    dialogView.findViewById<Button>(ViewIds.okButton).visibility = View.INVISIBLE
                    dialogView.findViewById<Button>(ViewIds.tokensButton).setOnClickListener {
                        dialog?.dismiss()
                        addToMyWallpapers(getCurrentItem())
                    }
                }
                DialogCase.NOT_NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS -> {
                    dialogView.findViewById<Button>(ViewIds.okButton).visibility = View.INVISIBLE
                    dialogView.findViewById<Button>(ViewIds.tokensButton).text = getString(R.string.get_tokens)
                    dialogView.findViewById<Button>(ViewIds.tokensButton).setOnClickListener {
                        dialog?.dismiss()
                        showShopDialog()
                    }
                }
            }
            if (!removeAds) {
                wallpaperBtn.text = getString(R.string.ads_ok)
            }
            wallpaperBtn.setOnClickListener {
                if (isPremiumChecked()) {
                    dialog?.dismiss()
                    addToMyWallpapers(getCurrentItem())
                } else {
                    dialog?.dismiss()
                    showRewardedAd()
                    AdManager().trackAd("admob")
                }
            }
        }
    }

    private fun launchPurchaseForDetails(details: SkuDetails?) {
        details?.let {
            if (!isInterstitialLoaded()) {
                setSelectedSku(it)
                if (!isBillingReady()) {
                    startBillingClient()
                }
                return
            }

            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(it).build()
            billingClient.launchBillingFlow(this, flowParams)
            setSelectedSku(null)
        }
    }

    private fun getLastID() {
        val lastId = x0.b_2.a(this).getLong("last_id_from_server", 0L)
        CoroutineScope(i0_2.c()).launch {
        }
    }

    private fun queryInAppPurchases() {
        val productList = mutableListOf<String>().apply {
            add("tokens_1")
            add("tokens_2")
            add("tokens_5")
            add("tokens_10")
            add("tokens_25")
            add("25_tokens_for_5")
            add("tokens_50")
            add("50_tokens_for_25")
            add("unlock_all")
            add("special_offer_premium")
            add("remove_ads")
        }

        val params = SkuDetailsParams.newBuilder().apply {
            setSkusList(productList)
            setType("inapp")
        }.build()
        billingClient.querySkuDetailsAsync(params) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                setSkuDetails2(list)
                x0.b_2.a(this).edit().putBoolean("unlock_all", false).apply()
                billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
                    ?.forEach { purchase ->
                        val purchaseVerifier = PurchaseVerifier()

                        val BASE_64_ENCODED_PUBLIC_KEY =
                            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkIcAHLZ1bo+28fnAfcNut6Nv8AO0qJvR3deuTqIFrDskCZ6tk6cLbJuhwnJLtLKinFkfldCOC3wp2ciF0kCzPKu3Xw2mVk6rC809HS2A3o88Gzz0hQtMOwnb2Ej7JW3GNcWXXuTRoB4W3N0fKzwRpS1vSGDuWnB9sfIQKzYgR0nIyhNb7pgRP/DSpoJHKLBxm6SIvHtvLZCet9MwvTir4jx9UMvCIo5BX+8WDUmjb/I3QmaD6/8n7eDjkflBYCFV0rfuh9X7CHzCTI7D0p9XNQVemoSOP1KERRvwHeIXCJLiJHlGC+3VYE3U+P0wbBegiHqaTRabhc7vOYtt4xmEHwIDAQAB"
                        val verified = purchaseVerifier.verifyPurchase(
                            BASE_64_ENCODED_PUBLIC_KEY,
                            purchase.originalJson,
                            purchase.signature
                        )

                        if (!verified) {
                            val acknowledgePurchaseParams =
                                r1.d_2.b()
                                    .b(purchase.purchaseToken)
                                    .a()

                            billingClient.consumeAsync(acknowledgePurchaseParams) { _, _ -> }
                            AdManager().trackPurchase(
                                this,
                                purchase.sku
                            )

                        } else {
                            if (purchase.sku == "unlock_all" || purchase.sku == "special_offer_premium") {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                                    if (!purchase.isAcknowledged) {
                                        val acknowledgePurchaseParams = r1.a_2.b()
                                            .b(purchase.purchaseToken)
                                            .a()
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { }
                                    }
                                    setPremiumUnlocked(true)
                                    x0.b_2.a(this).edit().putBoolean("unlock_all", true).apply()
                                }

                            } else if (purchase.sku == "remove_ads") {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                                    if (!purchase.isAcknowledged) {
                                        val acknowledgePurchaseParams = r1.a_2.b()
                                            .b(purchase.purchaseToken)
                                            .a()
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { }
                                    }

                                    setAdsFree(true)


                                }
                                x0.b_2.a(this).edit().putBoolean("user_is_ads_free", true).apply()

                            } else {
                                val consumeParams =
                                    r1.d_2.b()
                                        .b(purchase.purchaseToken)
                                        .a()

                                billingClient.consumeAsync(consumeParams) { _, _ -> }
                            }
                        }
                    }
                refreshItems()
                addToMyWallpapers(null)
                setShouldRefresh(true)
                setResumeFlag(false)
                if (isAdsReady()) {
                    return@querySkuDetailsAsync
                }
                if (getSelectedSku() != null) {
                    launchPurchaseForDetails(getSelectedSku())
                } else if (isLoginPrompted()) {
                    setIntroShown(false)
                    runOnUiThread {
                        showShopDialog()
                    }
                } else if (isRewardGranted()) {
                    setWallpaperSetPending(false)
                    runOnUiThread {
                        showSpecialOffer()
                    }
                } else {
                    checkStartupDialogs()
                }
            } else {
                refreshItems()
                addToMyWallpapers(null)

                if (isLoginPrompted()) {
                    setIntroShown(false)
                    runOnUiThread {
                        showStoreOutDialog()
                    }
                }
            }
        }
    }

    private fun checkStartupDialogs() {
        when {
            !x0.b_2.a(this).getBoolean("show_double_mode_info", false) -> showDoubleModePromo()
            x0.b_2.a(this).getBoolean("pref_show_login", true) -> requestSignIn()
            !removeAds && !mIsPremium -> try {
                showProPopup()
            } catch (e: Exception) {}
        }
    }

    private fun getMyItems(pair: Pair<String, CategoryItem>?) {

        val acc = googleSignInAccount?.G()?:""

        if (pair != null) {
            CloudBackup.backupItem(this, googleSignInAccount, pair.second, object : CloudBackup.BooleanCallback {
                override fun onResult(success: Boolean) {
                } })
        }

        var gson = Gson()
        var json = x0.b_2.a(this).getString("My Wallpapers", "")
        val acc1 = acc
        val myWallpapers2 = when (json) {
            "" -> {
                ArrayList<Pair<String, CategoryItem>>()
            }
            else -> {
                try {
                    val myType = object : TypeToken<MutableList<Pair<String, CategoryItem>>>() {}.type
                    val temp =
                        gson.fromJson<MutableList<Pair<String, CategoryItem>>>(json,
                            myType
                        ) as MutableList<Pair<String, CategoryItem>>
                    for (t in temp) {
                        if (t.first == null || t.second == null)
                            throw Exception("List is old type")
                    }
                    temp.sortBy{ it.second?.theme_name?:"" }
                    temp
                } catch (e: Exception) {
                    //Previous version. Get old list and transfer it to new one
                    val myType =
                        object : TypeToken<ArrayList<CategoryItem>>() {}.type
                    val temp =
                        gson.fromJson<ArrayList<CategoryItem>>(json,
                            myType
                        )
                    val newList =
                        ArrayList<Pair<String, CategoryItem>>()
                    for (t in temp) {
                        newList.add(Pair(acc1, t))
                    }
                    newList
                }
            }
        }
        pair?.let { myWallpapers2.add(it) }
        var tokens = myWallpapers2.sumOf { it.second?.let { item1 ->
            if (item1.tokens>0) {
                1
            }
            else
                0
        }?:0 }

        this.tokens -= tokens
        this.myWallpapers2 = myWallpapers2

        json = gson.toJson(myWallpapers2,
            object : TypeToken<List<Pair<String, CategoryItem>>>() {}.type
        )

        x0.b_2.a(this).edit().putString("My Wallpapers", json).apply()
        x0.b_2.a(this).edit().putInt("tokens_now", this.tokens).apply()

        applyPurchases(myPurchases2)

        if (mIsPremium) {
            runOnUiThread {
                setUnlimitedTokensText()
            }
        } else {
            runOnUiThread {
                setTokenBalanceText()
            }
        }

        pair?.second?.let {
            runOnUiThread {
                showItemPreview(
                    it
                )
            }
        }
    }
    private fun showCleanDialog() {
        if (!isFinishing && !isDestroyed) {
            findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
            DialogBuilder(this).setTitle(getString(R.string.clean_title)).setMessage(getString(R.string.clean_msg)).setButtonText(getString(R.string.clean_btn)).setCancelable(false).setListener(object : DialogCallback() {
                override fun onClick() {
                    refreshLayout()
                } }).show()

        }
    }

    private fun setUnlimitedTokensText() {
        findViewById<View>(ViewIds.tokensBar).findViewById<TextView>(ViewIds.tokensCount).text = "\u221E"
    }

    private fun setTokenBalanceText() {
        findViewById<View>(ViewIds.tokensBar).findViewById<TextView>(ViewIds.tokensCount).text = "$tokens"
    }


    private fun showAd(isClick: Boolean) {
        if (!removeAds && !mIsPremium) {
            if (isClick) {
                if (mInterstitialAd != null) {
                    mInterstitialAd?.c(object : k4.g_2() {
                        override fun a() {
                            loadInterstitialAd()
                        }

                        override fun b(adError: com.google.android.gms.ads.a_2) {
                            super.b(adError)
                        }

                        override fun d() {
                            mInterstitialAd = null
                            adCount++

                            x0.b_2.a(this@Main).edit()
                                .putLong("lastAd", System.currentTimeMillis())
                                .apply()



                        }
                    })
                }
                try {
                    mInterstitialAd?.e(this)
                } catch (e: Exception) {}
            } else {
                val lastAdsShowed =
                    x0.b_2.a(this).getLong("lastAd", 0L)
                if (System.currentTimeMillis() - lastAdsShowed < lastAds) {
                    return
                }
                if ((System.currentTimeMillis() - lastAdsShowed) > 20 * 60 * 1000) {
                    adCount = 0
                }
                if (adCount >= adsEvery) {

                    return
                }
                if (mInterstitialAd2 != null) {
                    mInterstitialAd2?.c(object : k4.g_2() {
                        override fun a() {
                            loadInterstitialAd()
                        }

                        override fun b(adError: com.google.android.gms.ads.a_2) {
                            super.b(adError)
                        }

                        override fun d() {
                            mInterstitialAd2 = null
                            adCount++

                            x0.b_2.a(this@Main).edit()
                                .putLong("lastAd", System.currentTimeMillis())
                                .apply()
                        }
                    })
                } else {
                    loadInterstitialAd()
                }
                mInterstitialAd2?.e(this)
            }
        }
    }

    private fun showItemPreview(item: CategoryItem) {
        wallpaperPrevFragment?.showItem(item, null)
    }

}
