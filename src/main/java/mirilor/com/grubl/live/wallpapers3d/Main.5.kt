package mirilor.com.grubl.live.wallpapers3d

import android.Manifest
import android.app.Dialog
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import billing.PurchasesListener
import com.android.billingclient.api.SkuDetails
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import config.ConfigSettings
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.CloudBackup
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.WallpaperPrevFragment
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones
import managers.AppManager
import permissions.PermissionHelper
import preferences.PreferenceHelper
import settings.SettingsFragment

class Main : AppCompatActivity(), ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
    Categories.OnCategoryClickListener,
    InCategoryFragment.Listener,
    WallpaperPrevFragment.Listener,
    Categories.Listener,
    Categories.ActionListener,
    PurchasesListener,
    billing.SkuDetailsListener,
    listeners.HostListener, Ringtones.Listener, ContentListener,
    settings.SettingsListener {

    private var currentDialog: Dialog? = null
    private var appManager: AppManager? = null
    private var active = false
    private var selectedSkuDetails: SkuDetails? = null
    private var rewardTokens = 0
    private var billingReady = false
    private var fbPostBonus = 0
    private var loadingDialog: Dialog? = null
    private var previousMode = 0
    private var loadingDialog2: Dialog? = null
    private var adsRemoved = false
    private var settingsFragment: SettingsFragment? = null
    private var contentManager: ContentManager? = null
    private var remoteConfig: com.google.firebase.remoteconfig.a_2? = null
    private var signInOptions: GoogleSignInOptions? = null
    private var signedInAccount: GoogleSignInAccount? = null
    /**
     * -1 disables ad rewards; the default is 5 ads.
     */
    private var adsPerReward = 5L
    /**
     * -1 hides the ad token rows in the shop; the default is 5 ads per token.
     */
    private var adsPerToken = 5L
    private val colorAnim: Int
    private val modeSettings: Int
    private var resumeMode: ResumeMode? = null

    private fun showDoubleModeDialog(myTheme: String) {
        DialogBuilder(this)
            .setTitle(getString(R.string.double_mode_title))
            .setMessage(getString(R.string.double_mode_msg))
            .setPositiveButton(getString(R.string.double_mode_btn_ok))
            .setCancelable(true)
            .setCallback(object : DialogCallback {
                override fun onConfirm() {
                    this@Main?.let { context ->
                        PreferenceHelper.getPreferences(context)
                        .edit()
                            .putString("current_theme", myTheme)
                            .commit()
                        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                        intent.putExtra(
                            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            ComponentName(
                                context.packageName,
                                context.packageName.toString() + ".GrublWallpaper"
                            )
                        )
                        // Devices without a live-wallpaper picker throw here; an error toast is
                        // shown instead of crashing.
                        try {
                            context.startActivity(intent)
                        } catch (ex: ActivityNotFoundException) {

                            MyToast().show(
                                context,
                                "Live wallpapers not supported!",
                                MyToast.ToastType.ERROR
                            )
                        }

                    }

                }
            }).show()
    }

    private fun showSetVideoPrompt(videoUri: String) {
        val videoName = "Video From Gallery"

        // Only one prompt is kept open; the previous one is dismissed first.
        currentDialog?.dismiss()
        // A dialog cannot be shown on a finishing or destroyed activity.
        if (!isFinishing && !isDestroyed) {
            currentDialog = DialogBuilder(this)
                .setTitle(videoName)
                .setMessage(getString(R.string.set_prompt, videoName))
                .setNegativeButton(getString(R.string.no))
                .setPositiveButton(getString(R.string.ok))
                .setCancelable(true)
                .setCallback(object : DialogCallback {
                    override fun onConfirm() {
                        PreferenceHelper.getPreferences(this@Main)
                            .edit()
                            .putString("current_theme", videoUri)
                            .commit()
                        // An ad is requested only when neither isPremiumChecked nor isAdsReady
                        // returns true.
                        if (isPremiumChecked() || isAdsReady()) {
                            //nothing
                        } else {
                            showAd(false)
                        }
                    }
                })
                .setOnDismiss(NoOpActionC())
                .show()
        }
    }

    /**
     * When permission is missing, the result arrives with request code 1971; when it is granted,
     * the stored video is applied at once, and nothing happens if no video URI is stored.
     */
    private fun requestVideoPermission(){
            if ((PermissionHelper.check(
                    applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED)
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1971
                )
            } else {
                getVideoUriString()?.let {
                    applyWallpaper(
                        it
                    )
                }
            }


    }

    private fun showShopDialog() {
        if (isFinishing || isDestroyed) return
        // Closes an open shop dialog so reopening does not stack a second one.
        loadingDialog2?.dismiss()
        // "shopIsDialog" defaults to false, so the shop normally opens as ShopActivity with
        // request code 300, and the inline dialog below is used only when the flag is true.
        if (!PreferenceHelper.getPreferences(this@Main).getBoolean("shopIsDialog", false)) {
            val intent = Intent(this@Main, ShopActivity::class.java)
            // The explicit TypeToken gives Gson the full List<SkuDetails> type for serialization.
            intent.putExtra(
                "products",
                Gson().toJson(
                    skuDetailsList2,
                    object : TypeToken<List<SkuDetails>>() {}.type
                )
            )
            intent.putExtra(
                "subs",
                Gson().toJson(
                    skuDetailsList,
                    object : TypeToken<List<SkuDetails>>() {}.type
                )
            )
            intent.putExtra("adsForToken", adsPerToken)
            // True only when the Facebook bonus is unclaimed and sharing is possible; the key name
            // is kept as is for whoever reads it.
            intent.putExtra(
                "tokenFofFB",
                fbPostBonus < 1 && ShareDialog.canShow(com.facebook.share.model.f_2::class.java)
            )
            intent.putExtra( "title", if (signedInAccount == null) getString(R.string.disconnected) else getString(R.string.info_connected))
            startActivityForResult(intent, 300)
            return

        }
        val view = layoutInflater.inflate(R.layout.shop_new, null)
        view.findViewById<TextView>(ViewIds.shopTitle).text = getString(R.string.info_connected)
        loadingDialog2 = DialogBuilder(this)
            .setView(view)
            .setLayout(R.layout.fancy_minimal_2)
            .setCancelable(true)
            .show()


        view.findViewById<Button>(ViewIds.cloudBackupButton).setOnClickListener {
            onCloudBackupClick(
                this,
                it
            )
        }
        view.findViewById<Button>(ViewIds.manageSubscriptionsButton).setOnClickListener {
            onSubscriptionsClick(
                this,
                it
            )
        }
        val purchaseClickListener = View.OnClickListener { onPurchaseClick(this, it) }
        if (adsRemoved) {
            // INVISIBLE alone keeps the row's space; height 0 collapses it as well.
            view.findViewById<RelativeLayout>(ViewIds.removeAdsLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.removeAdsLayout).visibility = View.INVISIBLE
        }
        val remoteValue = PreferenceHelper.getPreferences(this@Main).getBoolean("r_f_t", false)
        // "r_f_t" defaults to false, so the rate row stays hidden until that flag is saved as
        // true, and also once any reward tokens exist.
        if (rewardTokens > 0 || !remoteValue) {
            view.findViewById<RelativeLayout>(ViewIds.rateTokenLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.rateTokenLayout).visibility = View.INVISIBLE
        } else
            view.findViewById<RelativeLayout>(ViewIds.rateTokenLayout).setOnClickListener {
                onFreeTokenClick(
                    view,
                    this,
                    it
                )
            }
        // The share row appears only while no Facebook bonus has been granted and the share dialog
        // can be shown.
        if (fbPostBonus > 0 || !ShareDialog.canShow(com.facebook.share.model.f_2::class.java)) {
            view.findViewById<RelativeLayout>(ViewIds.shareTokenLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.shareTokenLayout).visibility = View.INVISIBLE
        } else
            view.findViewById<RelativeLayout>(ViewIds.shareTokenLayout).setOnClickListener {
                shareOnFacebook(
                    view,
                    this,
                    it
                )
            }

        // -1 means ads are disabled, so both ad token rows are hidden.
        if (adsPerToken == -1L) {//ads disabled
            view.findViewById<RelativeLayout>(ViewIds.adTokenLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.adTokenLayout).visibility = View.INVISIBLE

            view.findViewById<RelativeLayout>(ViewIds.adTokenExtraLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.adTokenExtraLayout).visibility = View.INVISIBLE
        } else {
            // Falls back to adsPerToken when nothing is stored yet, e.g. 5 ads shown as remaining
            // on first open.
            val adsRemain = PreferenceHelper.getPreferences(this@Main).getLong(
                "pref_ads_remain_for_1_token",
                adsPerToken
            )
            view.findViewById<TextView>(ViewIds.adTokenDescription).text =
                getString(R.string.token_desc1_ad, adsRemain.toString())
            view.findViewById<RelativeLayout>(ViewIds.adTokenLayout).setOnClickListener {
                onAdsButtonClick(
                    this,
                    it
                )
            }
        }

        // Rows are matched by SKU id; a row whose SKU is missing from skuDetailsList2 gets no
        // price and no click listener, and unknown ids are ignored.
        for (detail in skuDetailsList2) {
            when {
                detail.sku == "tokens_1" -> {
                    view.findViewById<TextView>(ViewIds.tokens1Price).text = detail.b()
                    // The tag carries the SkuDetails that onPurchaseClick casts back.
                    view.findViewById<RelativeLayout>(ViewIds.tokens1Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens1Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_2" -> {
                    view.findViewById<TextView>(ViewIds.tokens2Price).text = detail.b()
                    view.findViewById<RelativeLayout>(ViewIds.tokens2Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens2Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_5" -> {
                    view.findViewById<TextView>(ViewIds.tokens5Price).text = detail.b()
                    view.findViewById<RelativeLayout>(ViewIds.tokens5Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens5Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_10" -> {
                    view.findViewById<TextView>(ViewIds.tokens10Price).text = detail.b()
                    view.findViewById<RelativeLayout>(ViewIds.tokens10Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens10Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_25" -> {
                    view.findViewById<TextView>(ViewIds.tokens25Price).text = detail.b()
                    view.findViewById<RelativeLayout>(ViewIds.tokens25Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens25Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_50" -> {
                    view.findViewById<TextView>(ViewIds.tokens50Price).text = detail.b()
                    view.findViewById<RelativeLayout>(ViewIds.tokens50Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens50Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "unlock_all" -> {
                    view.findViewById<TextView>(ViewIds.unlockAllPrice).text = detail.b()
                    view.findViewById<RelativeLayout>(ViewIds.unlockAllLayout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.unlockAllLayout)
                        .setOnClickListener(purchaseClickListener)
                }
                detail.sku == "remove_ads" -> {
                    view.findViewById<TextView>(ViewIds.removeAdsPrice).text = detail.b()
                    view.findViewById<RelativeLayout>(ViewIds.removeAdsLayout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.removeAdsLayout)
                        .setOnClickListener(purchaseClickListener)
                }
            }
        }

        // The subscription row is shown only on first launch and only when the first subscription
        // SKU is "month_sub"; otherwise it is collapsed.
        if (skuDetailsList.size > 0 && skuDetailsList[0] != null && skuDetailsList[0].sku == "month_sub" && isFirstLaunch
        ) {
            view.findViewById<TextView>(ViewIds.subscriptionText).text =
                getString(R.string.sub, skuDetailsList[0].b())
            val first = view.findViewById<RelativeLayout>(ViewIds.subscriptionLayout)
            first.setOnClickListener { onBuyFirstSkuClick(this, it) }
        } else {
            view.findViewById<RelativeLayout>(ViewIds.subscriptionLayout).layoutParams.height = 0
        }

    }

    private var isFirstLaunch: Boolean = false
    private var skuDetailsList = listOf<SkuDetails>()
    private var skuDetailsList2 = listOf<SkuDetails>()
    private var firstMode: Int = 0

    /**
     * The restoring dialog is created before the restore starts; the callback touches it only
     * while the activity is alive and ignores the success flag and any exception.
     */
    private fun restoreFromCloud(closeOnError: Boolean) {
        val pair = showRestoringDialog(0, closeOnError)
        CloudBackup.restore(this, signedInAccount, object : mirilor.com.grubl.live.wallpapers3d.data.RestoreCallback {
            override fun onResult(success: Boolean) {
                if (!isFinishing && !isDestroyed) {
                    try {
                        handlePair(this@Main, pair)
                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    private fun handleSignInResult(success: Boolean) {

        try {
            // Copied out because the backup callback's own success parameter shadows this one, and
            // applyPremiumState must receive the sign-in result.
            val result: Boolean = success
            // An empty string is stored when there is no signed-in account.
            PreferenceHelper.getPreferences (this).edit().putString("user_account", signedInAccount?.G()?:"" ).apply()
            signedInAccount?.let {
                CloudBackup.    backup(this, it, object : mirilor.com.grubl.live.wallpapers3d.data.BackupCallback {
                    override fun onResult(success: Boolean) {
                        try {
                            applyPremiumState(this@Main, result)
                        } catch (e: Exception) {
                        }
                    }
                })
                // Sign-in controls are updated only while the settings screen is current.
                if(currentMode == modeSettings){
                    settingsFragment?.e0()?.let {view ->
                        val signInBtn = view.findViewById<ImageButton>(ViewIds.signInButton)
                        val signInText = view.findViewById<TextView>(ViewIds.signInText)
                        signInBtn.setImageDrawable(getDrawable(R.mipmap.g_sign_out))
                        signInText.text = it.G()
                    }
                }
            }
        } catch (e: ApiException) {
            "signInResult:failed code=" + e.b()
        }


    }


    /**
     * View and preference changes are posted to the UI thread, so callers on any thread may use
     * this.
     */
    private fun signOutOnUiThread() {


        runOnUiThread {
            signedInAccount = null
            PreferenceHelper.getPreferences (this).edit().putString("user_account", "" ).apply()
            if(currentMode == modeSettings){
                settingsFragment?.e0()?.let {view ->
                    val signInBtn = view.findViewById<ImageButton>(ViewIds.signInButton)
                    val signInText = view.findViewById<TextView>(ViewIds.signInText)
                    signInBtn.setImageDrawable(getDrawable(R.mipmap.g_sign_in))
                    signInText.text = getString(R.string.disconnected)

                }
            }
        }

    }





    private var currentMode = 0

    /**
     * Records the mode and requests an ad when it equals firstMode or colorAnim.
     */
    private fun setSignInState(mode: Int) {
        currentMode = mode
        if(currentMode == firstMode || currentMode == colorAnim){
         showAd(false)
        }
    }

    private fun initRemoteConfig() {
        val remoteConfig = com.google.firebase.remoteconfig.a_2.m()
        this.remoteConfig = remoteConfig

        remoteConfig?.let {
           val  configSettings = ConfigSettings.Builder().build()
            remoteConfig?.let {
                it.y(configSettings).c { task ->
                    setupRemoteConfig(it, this@Main, task)
                }
            }
        }
    }

    private  fun applyWallpaper(videoUri:String){
        if (!this.isFinishing && !this.isDestroyed){
            // Wraps the gallery video URI in a CategoryItem; its JSON, not the bare URI, is what
            // gets stored as current_theme.
            val item = CategoryItem(-100, "Video from Gallery", "none", -100, 0L, 4, 4, -1, -1, 0, 0.0,
                0.0, 0.0, videoUri, 0L, 0L, false, false, false)
            val itemJson = Gson().toJson(item, object : TypeToken<CategoryItem>() {}.type)
            val mode = PreferenceHelper.getPreferences (this).getInt("pref_mode", 0)
            val wallpaperManager = WallpaperManager.getInstance(this)
            val lockScreenID = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK)
            val homeScreenID = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            var myTheme: String
            myTheme = itemJson
            var wallpaperInfo: WallpaperInfo?
            try {
                // getWallpaperInfo can throw; any failure is treated as no live wallpaper being
                // set.
                wallpaperInfo = wallpaperManager.getWallpaperInfo()
            } catch (e: Exception) {
                wallpaperInfo = null
            }

            "mode: " + mode + " packageName equals: " + (if (wallpaperInfo != null) wallpaperInfo.packageName else null).equals(
                packageName
            ) + " lockScreenID: " + lockScreenID + " homeScreenID: " + homeScreenID
            if (mode == 1) {
                // An id below 1 means there is no separate lock-screen wallpaper, so only the
                // theme changes; a positive id means the lock screen has its own wallpaper, which
                // is cleared before asking about double mode.
                if (wallpaperInfo != null && wallpaperInfo.packageName == packageName && lockScreenID < 1) {
                    showThemeDialog(myTheme)
                } else if (wallpaperInfo != null && wallpaperInfo.packageName == packageName && lockScreenID > 0) {
                    clearWallpapers(wallpaperManager)
                    showDoubleModeDialog(myTheme)
                } else if (wallpaperInfo != null && wallpaperInfo.packageName == packageName) {
                    clearWallpapers(wallpaperManager)
                    showThemeDialog(myTheme)
                } else {
                    // commit() writes synchronously, so the theme is saved before the
                    // live-wallpaper picker is opened.
                    PreferenceHelper.getPreferences (this)
                    .edit()
                        .putString("current_theme", myTheme)
                        .commit()
                    showDoubleModeDialog(myTheme)
                }
            } else {
                if (wallpaperInfo != null && wallpaperInfo.packageName == packageName) {
                    // Receives the serialized item, not a raw URI; the prompt stores it unchanged
                    // as current_theme.
                    showSetVideoPrompt(myTheme)
                } else {
                    // commit() writes synchronously, so the theme is saved before the picker below
                    // is opened.
                    PreferenceHelper.getPreferences (this)
                    .edit()
                        .putString("current_theme", myTheme)
                        .commit()
                    // Preselects this app's service; the class name built from packageName must
                    // match the wallpaper service declared by the app.
                    val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    intent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(
                            packageName,
                            packageName.toString() + ".GrublWallpaper"
                        )
                    )
                    // Devices without a live-wallpaper picker throw here; an error toast is shown
                    // instead of crashing.
                    try {
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {

                        MyToast().show(
                            this,
                            "Live wallpapers not supported!",
                            MyToast.ToastType.ERROR
                        )

                    }
                }
            }
        }

    }

    companion object {
        /**
         * "rate" is saved only when isNeedRate is true; show_rate is always cleared so the prompt
         * is not repeated.
         */
        private fun onRateTaskComplete(isNeedRate: Boolean, main: Main, closeOnComplete: Boolean, task: review.ReviewTask) {
            if(isNeedRate){
                main.savePurchase("rate", true)
            }
            PreferenceHelper.getPreferences (main).edit().putBoolean("show_rate", false).apply()
            if(closeOnComplete) {
                main?.closeActivity()
            }
        }

        /**
         * Closes the shop dialog first; when the backup finishes, premium state is applied with
         * false.
         */
        private fun onCloudBackupClick( main: Main, v: View) {
            main.loadingDialog2?.dismiss()
            if(main.signedInAccount == null){
                main.showSignInDialog()
            }
            CloudBackup.backup(main, main.signedInAccount, object : mirilor.com.grubl.live.wallpapers3d.data.BackupCallback {
                override fun onResult(success: Boolean) {
                    applyPremiumState(main, false)
                }
            })
        }

        private fun onSubscriptionsClick( main: Main, v: View) {
            main.startActivity(
                Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("http://play.google.com/store/account/subscriptions")
                )
            )
        }

        /**
         * v.tag must hold the SkuDetails set in showShopDialog; the purchase is tracked right
         * after the flow is launched.
         */
        private fun onPurchaseClick( main: Main, v: View) {
            main.loadingDialog2?.dismiss()
            val skuDetails: SkuDetails = v.tag as SkuDetails
            main.launchPurchaseFlow(skuDetails)
            AdManager().trackPurchase(main, skuDetails.sku)
        }

        /**
         * The rate row is collapsed at once so it cannot be tapped again, and review failures are
         * swallowed so the shop dialog still closes.
         */
        private fun onFreeTokenClick(view: View, main: Main, v: View) {
            view.findViewById<RelativeLayout>(ViewIds.rateTokenLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.rateTokenLayout).visibility = View.INVISIBLE
            try {
                main.requestReview(true, false)
            } catch (e: Exception) {
            }
            main.loadingDialog2?.dismiss()
        }

    }
}
