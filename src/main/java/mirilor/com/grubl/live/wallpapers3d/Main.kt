/*
 * Runs the app's single screen: a drawer menu and a stack of fragments in main_container, with the
 * top bar's title saved with each back-stack entry. On a first start the welcome and setup screens
 * come before the home screen, and remote config then sets the ad pacing and picks the servers.
 * Interstitial, rewarded and native ads are loaded here and shared with the hosted fragments, and
 * are skipped for premium or ad-free users. The token balance is always recomputed in
 * applyPurchases from three saved lists: the purchases, the earned tokens and My Wallpapers.
 * Google Play Billing restores subscriptions first and then in-app products, and only purchases
 * whose signature checks out are granted. resumeMode holds the step still to run after a rewarded
 * ad, the shop screen or a picker returns, and handleResumeMode runs that step.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.animation.ObjectAnimator
import android.Manifest
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import android.provider.MediaStore
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import android.text.Html
import android.widget.ImageButton
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.PremiumHelper
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.MenuExpandableAdapter
import mirilor.com.grubl.live.wallpapers3d.custom.PurchaseVerifier
import mirilor.com.grubl.live.wallpapers3d.custom.RemoteSettings
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities
import mirilor.com.grubl.live.wallpapers3d.data.CatItem
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.CloudBackup
import mirilor.com.grubl.live.wallpapers3d.data.ColorItem
import mirilor.com.grubl.live.wallpapers3d.data.FirebasePending
import mirilor.com.grubl.live.wallpapers3d.data.LastID
import mirilor.com.grubl.live.wallpapers3d.data.MenuModel
import mirilor.com.grubl.live.wallpapers3d.data.MyPurchase
import mirilor.com.grubl.live.wallpapers3d.data.ShopingAbility
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos.DepthPhotosList
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.WallpaperPrevFragment
import mirilor.com.grubl.live.wallpapers3d.utils.PremiumManager
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones
import mirilor.com.grubl.live.wallpapers3d.utils.RewardAdManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import mirilor.com.grubl.live.wallpapers3d.custom.StorageDirs
import mirilor.com.grubl.live.wallpapers3d.data.AiWallpaperItem
import mirilor.com.grubl.live.wallpapers3d.fragments.aiService.AiRequest
import mirilor.com.grubl.live.wallpapers3d.fragments.aiService.AiResult
import mirilor.com.grubl.live.wallpapers3d.fragments.aiService.Gallery
import mirilor.com.grubl.live.wallpapers3d.fragments.aiService.GalleryBig
import mirilor.com.yalantis.ucrop.UCrop
import java.io.File
import android.content.SharedPreferences
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import mirilor.com.grubl.live.wallpapers3d.data.ClearCallback
import mirilor.com.grubl.live.wallpapers3d.data.ClearOldCache
import mirilor.com.grubl.live.wallpapers3d.notifications.NotificationScheduler
import mirilor.com.grubl.live.wallpapers3d.settings.SettingsFragment
import mirilor.com.grubl.live.wallpapers3d.settings.SettingsListener

/**
 * Fetches the server's newest item ID on the IO dispatcher and stores it under last_id_from_server
 * when it is ahead of last_id. Example: with 120 stored and a reply of [{ID: 135}], 135 is
 * written; a reply of [{ID: 100}] or [] writes nothing. However the request ends, the spinner is
 * hidden and adShowing is set, which is what lets onCatItemSelected open ordinary categories.
 */
fun Main.getLastID(last_id: Long) {
    lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            // Set by any exception in the request, the read or the JSON parse, so the failure path
            // still unblocks the UI.
            var error = false
            try {
                // Parameters are appended straight after the endpoint, so it must already end where a
                // query string can begin. last_id is numeric and needs no encoding.
                val url = Servers.getNewItemsUrl() +
                        URLEncoder.encode("mPackage", "UTF-8") +
                        "=" +
                        URLEncoder.encode("mirilor.com.grubl.live.wallpapers3d", "UTF-8") +
                        "&" +
                        URLEncoder.encode("key", "UTF-8") +
                        "=" +
                        URLEncoder.encode("YOUR_API_KEY", "UTF-8") +
                        "&" +
                        URLEncoder.encode("latest", "UTF-8") +
                        "=" +
                        last_id
                // A malformed endpoint makes URL throw here, and that exception also goes to the
                // catch below.
                val urlObject = URL(url)
                val httpsURLConnection = urlObject.openConnection() as HttpsURLConnection
                httpsURLConnection.sslSocketFactory =
                    HttpsURLConnection.getDefaultSSLSocketFactory()
                httpsURLConnection.requestMethod = "GET"
                // Limits only the connection phase to 5000 ms. An exception thrown while reading
                // the reply also lands in the catch.
                httpsURLConnection.connectTimeout = 5000
                // use closes the reader even when readLine or the parse throws. The reply's lines
                // are joined without separators, which is harmless for JSON.
                BufferedReader(InputStreamReader(httpsURLConnection.inputStream)).use { br ->
                    val response = StringBuffer()
                    var line = br.readLine()
                    while (line != null) {
                        response.append(line)
                        line = br.readLine()
                    }
                    br.close()
                    // The reply must be a JSON array of LastID objects. Anything else throws and
                    // counts as an error.
                    val last_id_list: MutableList<LastID> = Gson().fromJson(
                        response.toString(),
                        object : TypeToken<MutableList<LastID>>() {}.type
                    )
                    // Remember the server's newest ID only when it is ahead of the known one
                    if (!last_id_list.isEmpty() && last_id_list[0].ID > last_id)
                        // commit writes synchronously. This is acceptable here because the code is
                        // already on the IO dispatcher, not the main thread.
                        PreferenceManager.getDefaultSharedPreferences(this@getLastID).edit()
                            .putLong("last_id_from_server", last_id_list[0].ID).commit()
                }
            } catch (ex: Exception) {
                error = true
            }
            // The view lookups go through runOnUiThread because this block runs on an IO thread
            // and views may only be touched on the main thread.
            if (error) {
                setAdShowing(showing = true)
                runOnUiThread {
                    findViewById<SpinKitView>(R.id.spin_kit).visibility = View.INVISIBLE
                }
            }
            // Runs after both success and failure, so the categories are unblocked whether or not
            // the server answered.
            runOnUiThread {
                findViewById<SpinKitView>(R.id.spin_kit).visibility = View.INVISIBLE
                setAdShowing(showing = true)
            }
        }
    }
}

/**
 * The app's one activity: the drawer menu, the home screen (Categories) and the screens it opens in
 * main_container, with the ads and dialogs around them. It implements the listeners of the
 * fragments it hosts.
 */
class Main : AppCompatActivity(), ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener, Categories.OnListFragmentInteractionListener,
    Categories.OnColorListListener, Categories.OnFeaturedListListener, WelcomeFragment.Listener,
    SetupListener, PurchasesUpdatedListener, InCategoryFragment.Listener, WallpaperPrevFragment.Listener,
    Ringtones.Listener, AiRequest.OnAiRequestListener, GalleryBig.GalleryListener,
    SettingsListener {

    /**
     * Names the step that handleResumeMode (through restoreSavedState, onActivityResult or a
     * dialog) carries out next. Most values are set just before an ad, the shop or a picker
     * starts, and are reset to NONE once acted on. showMessageDialog also resets to NONE whenever
     * a message appears.
     */
    enum class ResumeMode {
        NONE, ADS_MODE_ADS_FOR_TOKEN, NEXT_AD_IS_FOR_RINGTONE, SHOW_PROMPT_NEXT_AD, GIVE_TOKEN_FROM_ADS, SHOW_SET_VIDEO_FROM_GALLERY, SHOW_SET_WALLPAPER, USER_BOUGHT_PREMIUM, SHOW_THANKS_FOR_PURCHASE, PURCHASE, SHOW_FB, SHOW_LOGIN, SUBS_LINK, RESTORE
    }

    /**
     * Picks showMessageDialog's title and what its positive button does. SHOW_NEXT_AD starts
     * another token ad, GIVE_TOKENS uses the caller's title, and GIVE_TOKEN and NO_ACTION only
     * close the dialog.
     */
    enum class MDialogAction {
        NO_ACTION, SHOW_NEXT_AD, GIVE_TOKEN, GIVE_TOKENS
    }

    /**
     * The five layouts of the unlock dialog, chosen in onItemSelected. NOT_PAY cases apply when
     * the show_rewarded preference is true and NOT_NOT_PAY cases when it is false. Each pair then
     * splits on whether at least one token is left.
     */
    enum class DialogCase {
        ITEM_FREE, NOT_PAY_ITEM_PAID_ENOUGH_TOKENS, NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS, NOT_NOT_PAY_ITEM_PAID_ENOUGH_TOKENS, NOT_NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS
    }

    var adRetryDelaySeconds = 5L

    /**
     * Rewarded ads needed for one token. It seeds pref_ads_remain_for_1_token, is passed to the
     * shop screen, and hides the shop's ad rows when it is -1. applyRemoteConfig overwrites it.
     */
    var adsPerToken = 5L

    var adFrequency = 5

    /**
     * Overwritten from RemoteSettings.adRowInterval in applyRemoteConfig.
     */
    var adRowInterval = 2

    /**
     * Built in initMenu. The drawer's group positions index mHeaders, and mMenuModels maps a
     * header object to its child rows (colours and categories only).
     */
    private var mMenuAdapter: MenuExpandableAdapter? = null
    private var mMenuModels: HashMap<MenuModel, List<MenuModel>>? = null
    private var mHeaders: ArrayList<MenuModel>? = null

    // A loaded interstitial is held twice: for a click's show (showAd(true)) and for the paced one (showAd(false))
    private var clickInterstitialAd: InterstitialAd? = null
    /**
     * Both fields are filled from the same load in setInterstitialAd. showAd(true) uses the first,
     * and the paced showAd(false) uses this one.
     */
    private var pacedInterstitialAd: InterstitialAd? = null
    /**
     * Interstitials shown so far. A paced show stops once this reaches adsEvery, and the count
     * restarts after 20 minutes without an ad.
     */
    private var adCount = 0
    /**
     * Minimum gap in milliseconds between paced interstitials, measured from the lastAd
     * preference. It is 30 s until remote config sets it to adsDelaySeconds × 1000.
     */
    private var lastAds = 30 * 1000L
    /**
     * Cap on paced interstitials within a 20-minute window, set from RemoteSettings.adsEvery.
     */
    private var adsEvery = 5

    /**
     * Reset to 0 each time loadAds runs.
     */
    private var adIndex: Int = 0

    /**
     * Native-ad requests finished (loaded or failed) in the current round. loadNativeAds(true)
     * resets it to 0 and stops chaining once it passes 2.
     */
    private var retryCount: Int = 0

    /**
     * Assigned in onCreate before any code that opens, closes or locks the drawer runs.
     */
    private lateinit var mDrawerLayout: DrawerLayout

    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * The shared pool of loaded native ads. The same list object is handed to InCategoryFragment,
     * WallpaperPrevFragment and GalleryBig, so the fragments see ads that arrive after they open.
     * A reset destroys and clears the ads in it.
     */
    private val nativeAds: MutableList<NativeAd> = ArrayList()

    /**
     * Kept so the setup screen created in showSetup stays referenced while it is in
     * main_container.
     */
    private var setupFragment: SetupFragment? = null

    /**
     * Kept in step with onResume and onPause. showProPopup and showDoubleModePromo return early
     * while it is true, so no dialog is built behind another activity.
     */
    private var isPaused: Boolean = false

    /**
     * Starts false and is set by the last-ID check. Until then, onCatItemSelected opens only My
     * Videos, My 3D Photos and My Wallpapers.
     */
    private var adShowing = false

    /**
     * While true, loadRewardedAd returns at once. setRewardedAd clears it when the load succeeds
     * or fails.
     */
    private var rewardedAdRequested: Boolean = false
    /**
     * Set true by a failed rewarded load and false by a successful one.
     */
    private var adNeeded: Boolean = false
    /**
     * While true, the no-ad branch of showRewardedAd does not start another load. Each load result
     * clears it.
     */
    private var tokenAdPending = false
    /**
     * The one loaded rewarded ad. It is null before loading, after a failed load, after the ad is
     * dismissed, and after onRewardedAdUsed.
     */
    var rewardedAd: RewardedAd? = null
    /**
     * The interstitial handed over by the setup screen through onAdShowRequested.
     */
    private var nextAd: InterstitialAd? = null
    /**
     * Set through setIntroShown. onAdsConfigured stores its first argument here, and the billing
     * callbacks set it false before showing the shop or the store-out message.
     */
    private var adsEnabled: Boolean = false
    /**
     * One Categories instance is reused every time the home screen is shown. loadFeatured and
     * applyRemoteConfig check isAdded and view on it before using it.
     */
    var categories: Categories = Categories.newInstance(1)
    /**
     * Group positions of the drawer rows. initMenu resets these defaults and adds one to each when
     * the Stop Ads row heads the list. Example: without that row, Select by Color is group 4; with
     * it, group 5.
     */
    var expandedSections = arrayListOf(0, 1, 2, 3, -1)
    var firstGroupIndex = 0
    var colorSectionId = 4
    var categorySectionId = 5
    var positiveAdIndex = 6
    var instructionsGroupIndex = 7
    var idRingTones = 8
    var lastAdIndex = 9
    /**
     * Read from unlock_all in onCreate, then changed by applyPurchases and grantPurchase.
     * handlePurchases clears it before the subscriptions are granted again.
     */
    var isPremium: Boolean = false
    /**
     * Read from user_is_ads_free in onCreate, then changed by applyPurchases and grantPurchase.
     * handlePurchases clears it in the same way as isPremium.
     */
    var adsRemoved: Boolean = false
    /**
     * Screen codes for currentMode. The screen* aliases below copy them at construction, so
     * screenMain and screenCategories equal firstMode, which is 0, while screenSetup and
     * screenWelcome both equal modeExtra, which is 5.
     */
    private val modeMain = -2
    private val modeSearch = -1
    private val colorAnim = 1
    private val categoryAnim = 2
    private val modeSettings = 3
    private val depthPhotosPos = 4
    private val modeExtra = 5
    /**
     * Entering this mode (0, the home screen) or colorAnim (1) makes setCurrentMode try a paced
     * interstitial.
     */
    private var firstMode: Int = 0
    private var currentMode = 0
    private var previousMode = 0
    private val screenSetup: Int = modeExtra
    private val screenWelcome: Int = modeExtra
    private val screenCategories: Int = firstMode
    private val screenMain: Int = firstMode
    private val screenSettings: Int = modeSettings

    /**
     * The start order matters. Entitlements are read before initMenu so the Stop Ads row is
     * decided, and the welcome or home screen is chosen only on a fresh start. The saved lists are
     * applied before billing starts, so the token bar shows the stored balance while the store is
     * queried.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mDrawerLayout = findViewById(R.id.drawer_layout)
        findViewById<View>(R.id.menu_button).setOnClickListener { mDrawerLayout.openDrawer(Gravity.START) }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // isPremium and adsRemoved must be set before loadAds or showAd run, because both return
        // early when either is true.
        isPremium = prefs.getBoolean("unlock_all", false)
        adsRemoved = prefs.getBoolean("user_is_ads_free", false)
        signedInAccount = GoogleSignIn.getLastSignedInAccount(this) // the sign-in that Google still holds
        PremiumManager.setPremium(isPremium)
        initMenu()
        // Asynchronous. Pacing and servers change only when its chain ends in applyRemoteConfig,
        // so until then the field defaults above apply.
        initRemoteConfig()
        if (savedInstanceState == null) {
            // A first start shows the welcome and setup screens before the categories; setup's end
            // loads the ads and shows them.
            if (prefs.getBoolean("show_welcome", true)) showWelcome(true) else onAdsConfigured(true, null, true)
        }
        // Calls the private overload, which reads the stored ID and starts the network check.
        getLastID()
        // Billing starts once the saved purchases are read; the shop's rewarded ads follow the screen in front.
        loadSavedData(null)
        // A new BillingClient is connected, and a successful setup goes on to query the
        // subscriptions.
        setupBilling()
        adManager.attach(application)
    }

    /**
     * isPaused goes false before any dialog can be requested from a resumed screen.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    /** The store connection ends with the activity, so no closed screen hears of purchases. */
    override fun onDestroy() {
        // billingClient is lateinit and assigned only in setupBilling, so the check avoids an
        // exception when the activity is destroyed before billing was set up.
        if (::billingClient.isInitialized) billingClient.endConnection()
        super.onDestroy()
    }

    /**
     * The argument is a Long, which the no-argument member cannot take, so this call resolves to
     * the extension function above. Before any ID has been stored, 0 is sent as the latest ID.
     */
    private fun getLastID() {
        val lastId = PreferenceManager.getDefaultSharedPreferences(this).getLong("last_id_from_server", 0L)
        getLastID(lastId)
    }

    /** Categories (the last-ID check ends it) open only once this is set. */
    fun setAdShowing(showing: Boolean) {
        adShowing = showing
    }

    /**
     * Rebuilds the whole menu on every call, including each refreshItems after a purchase. The
     * indices are reset to their defaults first, so a second call never shifts them twice.
     */
    private fun initMenu() {
        expandedSections = arrayListOf(0, 1, 2, 3, -1)
        firstGroupIndex = 0
        colorSectionId = 4
        categorySectionId = 5
        positiveAdIndex = 6
        instructionsGroupIndex = 7
        idRingTones = 8
        lastAdIndex = 9

        mHeaders = ArrayList<MenuModel>()
        mMenuModels = HashMap<MenuModel, List<MenuModel>>()

        // Read from preferences rather than the fields, so the Stop Ads row disappears as soon as
        // grantPurchase has written unlock_all or user_is_ads_free.
        val unlockAll = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("unlock_all", false)
        val adsFree = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("user_is_ads_free", false)
        // Headers are added in display order. A header's position in this list is the
        // groupPosition that the ExpandableListView reports.
        mHeaders?.let { headers ->
            if (!unlockAll && !adsFree) {
                headers.add(MenuModel(true, false, "Stop Ads!", getString(R.string.stop_ads)))
                // the extra first row moves every following group down by one
                expandedSections[0] = expandedSections[0] + 1
                expandedSections[1] = expandedSections[1] + 1
                expandedSections[2] = expandedSections[2] + 1
                expandedSections[3] = expandedSections[3] + 1
                firstGroupIndex = 0
                colorSectionId += 1
                categorySectionId += 1
                positiveAdIndex += 1
                instructionsGroupIndex += 1
                idRingTones += 1
                lastAdIndex += 1
            }

            headers.add(MenuModel(true, false, "RingTones", getString(R.string.ringtones)))
            headers.add(MenuModel(true, false, "My Videos", getString(R.string.my_videos)))
            headers.add(MenuModel(true, false, "My Wallpapers", getString(R.string.my_wallpapers)))
            headers.add(MenuModel(true, false, "New Wallpapers", getString(R.string.new_wallpapers)))
            headers.add(MenuModel(true, true, "Select by Color", getString(R.string.select_by_color)))
            headers.add(MenuModel(true, true, "Categories", getString(R.string.categories)))
            headers.add(MenuModel(true, false, "Rate GRUBL", getString(R.string.rate_grubl)))
            headers.add(MenuModel(true, false, "Live Wallpaper not working?", getString(R.string.not_working)))
            headers.add(MenuModel(true, false, "Settings", getString(R.string.settings)))
            headers.add(MenuModel(true, false, "About", getString(R.string.about)))

            mMenuModels?.let { groups ->
                // Color Group
                val colors = ArrayList<MenuModel>()
                colors.add(MenuModel(false, false, "Black", getString(R.string.black)))
                colors.add(MenuModel(false, false, "Gray", getString(R.string.gray)))
                colors.add(MenuModel(false, false, "White", getString(R.string.white)))
                colors.add(MenuModel(false, false, "Silver", getString(R.string.silver)))
                colors.add(MenuModel(false, false, "Gold", getString(R.string.gold)))
                colors.add(MenuModel(false, false, "Blue", getString(R.string.blue)))
                colors.add(MenuModel(false, false, "Purple", getString(R.string.purple)))
                colors.add(MenuModel(false, false, "Pink", getString(R.string.pink)))
                colors.add(MenuModel(false, false, "Yellow", getString(R.string.yellow)))
                colors.add(MenuModel(false, false, "Orange", getString(R.string.orange)))
                colors.add(MenuModel(false, false, "Green", getString(R.string.green)))
                colors.add(MenuModel(false, false, "Brown", getString(R.string.brown)))
                // The child lists are keyed by the header object found at the shifted index. If
                // the header order changes, colorSectionId and categorySectionId must change with
                // it, or the children land under the wrong row.
                groups[headers[colorSectionId]] = colors
                // Category Group
                val categories = ArrayList<MenuModel>()

                categories.add(MenuModel(false, false, "Loops", getString(R.string.loops)))
                categories.add(MenuModel(false, false, "VFX", getString(R.string.vfx)))
                categories.add(MenuModel(false, false, "4D", getString(R.string.fourd)))
                categories.add(MenuModel(false, false, "AMOLED", getString(R.string.amoled)))
                categories.add(MenuModel(false, false, "Abstract", getString(R.string._abstract)))
                categories.add(MenuModel(false, false, "Action", getString(R.string.action)))
                categories.add(MenuModel(false, false, "Anime", getString(R.string.anime)))
                categories.add(MenuModel(false, false, "Dark", getString(R.string.dark)))
                categories.add(MenuModel(false, false, "Minimal", getString(R.string.minimal)))
                categories.add(MenuModel(false, false, "Music", getString(R.string.music)))
                categories.add(MenuModel(false, false, "Movies", getString(R.string.movies)))
                categories.add(MenuModel(false, false, "Nature", getString(R.string.nature)))
                categories.add(MenuModel(false, false, "Quotes", getString(R.string.quotes)))
                categories.add(MenuModel(false, false, "Space", getString(R.string.space)))
                categories.add(MenuModel(false, false, "Sports", getString(R.string.sports)))
                categories.add(MenuModel(false, false, "Superheroes", getString(R.string.superheroes)))
                categories.add(MenuModel(false, false, "Holidays", getString(R.string.holidays)))
                categories.add(MenuModel(false, false, "Fantasy", getString(R.string.fantasy)))

                groups[headers[categorySectionId]] = categories

                // The adapter gets the same header list and map that onGroupClick and onChildClick
                // read, so all three agree on positions.
                mMenuAdapter = MenuExpandableAdapter.create(this, headers, groups)
                findViewById<ExpandableListView>(ViewIds.menuList).setAdapter(mMenuAdapter)
                // Scrolls back to the top because the adapter has just been replaced, for example
                // after a purchase rebuilt the menu.
                findViewById<ExpandableListView>(ViewIds.menuList).setScrollY(0)
                findViewById<ExpandableListView>(ViewIds.menuList).setOnChildClickListener(this)
                findViewById<ExpandableListView>(ViewIds.menuList).setOnGroupClickListener(this)
            }
        }
    }

    /**
     * A row with children (colours, categories) expands as usual; any other row does its job and
     * closes the drawer. The row is found by its key, so the Stop Ads shift cannot misroute it.
     */
    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        // A position outside the list returns false, leaving the click to the list view.
        val header = mHeaders?.getOrNull(groupPosition) ?: return false
        // Returning false lets the ExpandableListView expand or collapse the row itself, and the
        // drawer stays open.
        if (header.hasChildren) return false
        mDrawerLayout.closeDrawer(Gravity.START)
        when (header.key) {
            "My Videos", "My Wallpapers", "New Wallpapers" ->
                onCategorySelected(CatItem(header.key, "", header.label, "", 0))
            "Stop Ads!" -> onPremiumClick(v)
            "RingTones" -> showRingtones()
            "Rate GRUBL" -> showRateDialog(true, false, false, null)
            "Live Wallpaper not working?" -> showCleanDialog()
            "Settings" -> openSettings(v)
            "About" -> showMessageDialog(null, getString(R.string.app_name) + " " + packageManager.getPackageInfo(packageName, 0).versionName, null, getString(R.string.ok), MDialogAction.NO_ACTION)
        }
        // True consumes the click, so a row without children never toggles.
        return true
    }

    /**
     * Looks the child up through its header object. A missing header or child returns false and
     * leaves the drawer open.
     */
    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val headers = mHeaders ?: return false
        val child = mMenuModels?.get(headers[groupPosition])?.getOrNull(childPosition) ?: return false
        mDrawerLayout.closeDrawer(Gravity.START)
        // Compared with the shifted indices from initMenu, so the Stop Ads row does not send
        // colour clicks to categories.
        if (groupPosition == colorSectionId) {
            onColorSelected(ColorItem(child.key, child.label, 0))
        } else if (groupPosition == categorySectionId) {
            onCategorySelected(CatItem(child.key, "", child.label, "", 0))
        }
        return true
    }

    /**
     * The AI Dreams item opens the AI gallery instead of a category list.
     */
    override fun onCategorySelected(catItem: CatItem) {
        if (catItem.name == "AI Dreams") return showAiDreams(catItem)
        onCatItemSelected(catItem)
    }

    /**
     * A featured item opens straight into the preview at its position.
     */
    override fun onFeaturedSelected(category: String, categoryTranslated: String, position: Int, item: CategoryItem) {
        onWallpaperPreviewRequested(category, categoryTranslated, position, item)
    }

    /**
     * Records the previous mode and tries a paced interstitial on reaching screen 0 (home) or 1
     * (colour list or preview). Example: picking a colour sets mode 1, so showAd(false) runs,
     * subject to its gap and cap.
     */
    private fun setCurrentMode(mode: Int) {
        previousMode = currentMode
        currentMode = mode
        if(currentMode == firstMode || currentMode == colorAnim){
         showAd(false)
        }
    }

    /** The home screen: the categories, with the top bar and the drawer. */
    private fun showMainScreen(show: Boolean) {
        // Does nothing when show is false, which happens in onAdsConfigured when the setup screen
        // does not want the home screen yet.
        if (!show || isFinishing || isDestroyed) return
        findViewById<RelativeLayout>(ViewIds.topBar)?.visibility = View.VISIBLE
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.app_name)
        // From here on onColorSelected accepts colour picks.
        uiReady = true
        // Home is the bottom of the back stack: the screens opened on the way here are dropped.
        supportFragmentManager.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Categories is replaced without addToBackStack, so it is the base screen that Back
        // returns to.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.main_container, categories)
        setCurrentMode(screenMain)
        transaction.commit()
        // Runs the commit now, so categories.isAdded is already true when loadFeatured checks it.
        supportFragmentManager.executePendingTransactions()
        loadFeatured()
    }

    /** The "Best of the week" row, from the nearest server, once the servers are known. */
    private fun loadFeatured() {
        // Runs only when both the servers are known and the home fragment is attached. Whichever
        // comes second (showMainScreen or the Servers callback) makes the request.
        if (serversReady && categories.isAdded) categories.getFeatured(packageName, "YOUR_API_KEY", false)
    }

    private var serversReady = false

    /**
     * firstStart decides whether setup comes next or the home screen does. The welcome overlay
     * fades out either way.
     */
    override fun onWelcomeClosed(firstStart: Boolean) {
        fadeWelcome(true)
        if (firstStart) showSetup(true) else showMainScreen(true)
    }

    /**
     * Called by the setup screen, possibly off the main thread, so the work is moved to the UI
     * thread before any view or fragment is touched.
     */
    override fun onAdShowRequested(show: Boolean, adInstance: InterstitialAd?, loadNext: Boolean) {
        runOnUiThread { onAdsConfigured(loadNext, adInstance, show) }
    }

    /**
     * Stores the ads flag, starts the ad loads, keeps the handed-over interstitial and, if
     * showMain is true, opens the home screen. onCreate passes (true, null, true) when no welcome
     * is due.
     */
    private fun onAdsConfigured(introShown: Boolean, ad: InterstitialAd?, showMain: Boolean) {
        setIntroShown(introShown)
        loadAds()
        setNextAd(ad)
        showMainScreen(showMain)
    }

    fun setIntroShown(shown: Boolean) {
        adsEnabled = shown
    }

    fun setNextAd(adInstance: InterstitialAd?) {
        nextAd = adInstance
    }

    /**
     * Locks the drawer closed and hides the top bar, so the setup screen has the whole display
     * until it reports back.
     */
    private fun showSetup(firstStart: Boolean) {
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(ViewIds.topBar)?.visibility = View.INVISIBLE
        mDrawerLayout.closeDrawer(Gravity.START)
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<FrameLayout>(ViewIds.dimOverlay)?.visibility = View.GONE
        val transaction = supportFragmentManager.beginTransaction()
        setupFragment = SetupFragment.newInstance(this, firstStart)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.main_container, setupFragment!!)
        setCurrentMode(screenSetup)
        transaction.commit()
    }

    /**
     * Clears show_welcome, so the next cold start skips the welcome and goes straight to the home
     * screen.
     */
    private fun showWelcome(firstStart: Boolean) {
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
        mDrawerLayout.closeDrawer(Gravity.START)
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<RelativeLayout>(ViewIds.topBar)?.visibility = View.INVISIBLE
        findViewById<FrameLayout>(ViewIds.dimOverlay)?.visibility = View.GONE
        findViewById<FrameLayout>(ViewIds.welcomeFrame)?.let {
            it.alpha = 1.0f
            it.visibility = View.VISIBLE
        }
        // The welcome image and frame are made fully opaque so fadeWelcome can take them to 0
        // later.
        findViewById<ImageView>(ViewIds.welcomeImage)?.let {
            it.alpha = 1.0f
            it.visibility = View.VISIBLE
            it.setImageDrawable(getDrawable(R.mipmap.welcome_back))
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.main_container, WelcomeFragment.newInstance(firstStart, this))
        setCurrentMode(screenWelcome)
        transaction.commit()
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_welcome", false).apply()
    }

    /**
     * With fIn true, the welcome image and frame fade to 0, the dim overlay to 0, and the top
     * bar's background from 100 to 255 alpha. With false, each goes the opposite way, except the
     * dim overlay, which fades to 0.4. All take 400 ms.
     */
    private fun fadeWelcome(fIn: Boolean) {
        findViewById<ImageView>(ViewIds.welcomeImage).animate().alpha(if (fIn) 0.0f else 1.0f).setDuration(400L).start()
        findViewById<FrameLayout>(ViewIds.welcomeFrame).animate().alpha(if (fIn) 0.0f else 1.0f).setDuration(400L).start()
        findViewById<FrameLayout>(ViewIds.dimOverlay).animate().alpha(if (!fIn) 0.4f else 0.0f).setDuration(400L).start()
        findViewById<RelativeLayout>(ViewIds.topBar)?.let {
            val animator = ObjectAnimator.ofPropertyValuesHolder(it.background,
                PropertyValuesHolder.ofInt("alpha", if (fIn) 100 else 255, if (fIn) 255 else 100))
            animator.duration = 400L
            animator.start()
        }
    }

    /**
     * Starts a chain of listeners: the settings are applied, then the XML defaults, then
     * fetchRemoteConfig. Each step waits for the one before it.
     */
    private fun initRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        this.remoteConfig = remoteConfig

        remoteConfig?.let {
           val  configSettings = FirebaseRemoteConfigSettings.Builder().build()
            remoteConfig?.let {
                it.setConfigSettingsAsync(configSettings).addOnCompleteListener { task ->
                    setupRemoteConfig(it, this@Main, task)
                }
            }
        }
    }

    /** The app's defaults go in first; then the values are fetched and applied. */
    private fun setupRemoteConfig(config: FirebaseRemoteConfig, main: Main, task: Task<*>) {
        // fetchRemoteConfig runs whether or not setting the defaults succeeded.
        config.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener { main.fetchRemoteConfig() }
    }

    /**
     * Values already fetched in an earlier run are activated first, and a new fetch then starts
     * with a 3600-second cache limit. So the values applied first may be from a previous run or
     * the defaults, and applyRemoteConfig can run twice in one start.
     */
    private fun fetchRemoteConfig() {
        remoteConfig?.let { config ->
            config.activate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // RemoteSettings reads the activated values. On failure the fallback below
                    // uses applyDefaults instead.
                    RemoteSettings(this).applyFetched()
                } else {
                    try {
                        FirebaseCrashlytics.getInstance().log("fetchRemoteConfig failed:  ${task.exception?.message}")
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        FirebaseCrashlytics.getInstance().sendUnsentReports()
                    } catch (e: Exception) {
                        // Reporting is best effort; defaults are applied below either way
                    }
                    RemoteSettings(this).applyDefaults()
                }
                // Runs after both the success and the failure branch, so pacing and servers are
                // always configured from whichever values were applied.
                applyRemoteConfig()
            }
            // A fetch inside the 3600-second window is served from the cache, so a relaunch within
            // an hour does not reach the network.
            config.fetch(3600L).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Freshly fetched values take effect in this run too.
                    config.activate().addOnCompleteListener {
                        RemoteSettings(this).applyFetched()
                        applyRemoteConfig()
                    }
                }
            }.addOnFailureListener { e -> Log.w("Main", "remote config fetch failed", e) }
        }
    }

    /**
     * The ad pacing and the servers follow the remote settings. AI Dreams is on when the settings
     * allow it and the nearest server allows the user's zone.
     */
    private fun applyRemoteConfig() {
        // These copies of the remote values are what showAd, the shop and the token flow actually
        // read.
        adsEvery = RemoteSettings.adsEvery
        lastAds = RemoteSettings.adsDelaySeconds * 1000L
        adRowInterval = RemoteSettings.adRowInterval
        adsPerToken = RemoteSettings.adsPerToken
        // Picks a server from the configured list and the user's server, within the timeout. The
        // callback may arrive after the activity has closed, which the check below handles.
        Servers.setServersFromConfig(this, RemoteSettings.servers, RemoteSettings.usersServer, RemoteSettings.serverTimeout,
            object : Servers.ResultCallback {
                override fun onResult(result: String, isAllowed: Boolean?) {
                    if (isFinishing || isDestroyed) return
                    // A null isAllowed counts as not allowed. The result is stored in ai_enable,
                    // and the tile is added only when the home view exists.
                    val aiEnable = RemoteSettings.aiEnable && isAllowed == true
                    PreferenceManager.getDefaultSharedPreferences(this@Main).edit().putBoolean("ai_enable", aiEnable).apply()
                    if (aiEnable && categories.view != null) categories.addAiDreamsItem()
                    // This flag lets loadFeatured run even when showMainScreen already ran before
                    // the servers were known.
                    serversReady = true
                    loadFeatured()
                }
            })
    }

    /**
     * Entitled users never load interstitials. A failed load sets both fields to null, so the next
     * paced showAd starts another load.
     */
    private fun loadInterstitialAd() {
        if ((adsRemoved || this.isPremium)) {
            return
        }
        val req = AdRequest.Builder().build()
        InterstitialAd.load(this, Utilities.Common.adMobInterstitial, req, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) { setInterstitialAd(this@Main, null) }
            override fun onAdLoaded(ad: InterstitialAd) { setInterstitialAd(this@Main, ad) }
        })
    }

    /** A loaded interstitial serves both the paced and the on-click show. */
    private fun setInterstitialAd(main: Main, ad: InterstitialAd?) {
        // The same loaded ad goes into both fields. Whichever show runs first clears only its own
        // field, in its onAdShowedFullScreenContent.
        main.clickInterstitialAd = ad
        main.pacedInterstitialAd = ad
    }

    /**
     * Loads at most one rewarded ad at a time and skips entitled users. The result goes to
     * rewardedAd through setRewardedAd.
     */
    fun loadRewardedAd() {
        if (adsRemoved || this.isPremium) {
            return
        }
        // While a request is running, later calls return here without starting another one.
        if (rewardedAdRequested) {
            return
        }
        rewardedAdRequested = true

        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(this, Utilities.Common.adMobRewarded, adRequest,
                object : RewardedAdLoadCallback() {
                    // A failure leaves rewardedAd null, so showRewardedAd shows ads_unavailable
                    // until a later load succeeds.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        setRewardedAd(this@Main, null)
                        setRewardPending(this@Main, true)
                        setTokenAdPending(this@Main, false)
                    }
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        setRewardedAd(this@Main, rewardedAd)
                        setRewardPending(this@Main, false)
                        setTokenAdPending(this@Main, false)
                    }
                })
    }

    /** The request has ended, so the next loadRewardedAd may start another. */
    private fun setRewardedAd(main: Main, ad: RewardedAd?) {
        // Clearing rewardedAdRequested here is what lets a later loadRewardedAd start a new
        // request.
        main.rewardedAd = ad
        main.rewardedAdRequested = false
    }

    private fun setRewardPending(main: Main, pending: Boolean) {
        main.adNeeded = pending
    }

    private fun setTokenAdPending(main: Main, pending: Boolean) {
        main.tokenAdPending = pending
    }

    /**
     * Loads native ads one request after another. Each success or failure increments retryCount
     * and calls this again, which stops after three requests. Example: reset sets the count to 0,
     * then success 1, failure 2, success 3, and then it returns, leaving two ads in the pool.
     */
    private fun loadNativeAds(reset: Boolean) {
        if (reset) {
            disposeNativeAds()
            retryCount = 0
        }
        // At most three requests, loaded or failed, per round
        if (retryCount > 2) {
            return
        }
        if (!isPremium && !adsRemoved) {
            AdLoader.Builder(this, Utilities.Common.adMobRaw).forNativeAd { nativeAd ->
                if (isDestroyed) {
                    nativeAd.destroy()
                    return@forNativeAd
                }
                // Guards against adding the same NativeAd object to the shared pool twice.
                if (!nativeAds.contains(nativeAd)) {
                    nativeAds.add(nativeAd)
                }
                retryCount++
                loadNativeAds(false)
            }.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    retryCount = retryCount + 1
                    loadNativeAds(false)
                }
            }).withNativeAdOptions(NativeAdOptions.Builder().build()).build().loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Frees each NativeAd before clearing the list. The fragments hold this same list, so they see
     * it empty.
     */
    private fun disposeNativeAds() {
        nativeAds.forEach { it.destroy() }
        nativeAds.clear()
    }

    /**
     * Entry point for all three ad kinds, called from onAdsConfigured. adIndex restarts with each
     * call.
     */
    private fun loadAds() {
        if (!isPremium && !adsRemoved) {
            adIndex = 0
            loadInterstitialAd()
            loadRewardedAd()
            loadNativeAds(true)
        }
    }

    /**
     * With isClick true, the click ad is shown without any pacing. With false, the paced ad shows
     * only after the minimum gap and below the cap. Both update lastAd and adCount once the ad is
     * on screen.
     */
    private fun showAd(isClick: Boolean) {
        if (!adsRemoved && !isPremium) {
            if (isClick) {
                if (clickInterstitialAd != null) {
                    // The callback is installed before show, because it must exist when the ad
                    // reports that it has been shown or dismissed.
                    clickInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Dismissing the ad starts the next interstitial load, which refills
                            // both fields.
                            loadInterstitialAd()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Clearing the field makes a second click-show in a row a no-op until
                            // the next load.
                            clickInterstitialAd = null
                            adCount++
                            AdManager().show("admob") // for the debug panel, as the rewarded ads are

                            // The lastAd time is shared with the paced path and the rewarded flow,
                            // so any ad restarts the paced gap.
                            PreferenceManager.getDefaultSharedPreferences(this@Main).edit()
                                .putLong("lastAd", System.currentTimeMillis())
                                .apply()



                        }
                    }
                }
                try {
                    clickInterstitialAd?.show(this)
                } catch (e: Exception) {}
            } else {
                val lastAdsShowed =
                    PreferenceManager.getDefaultSharedPreferences(this).getLong("lastAd", 0L)
                // Example: with lastAds at 30000 and the last ad 10 s ago, 10000 < 30000 and
                // nothing is shown.
                if (System.currentTimeMillis() - lastAdsShowed < lastAds) {
                    return
                }
                // More than 20 minutes without an ad starts a new window of adsEvery shows.
                if ((System.currentTimeMillis() - lastAdsShowed) > 20 * 60 * 1000) {
                    adCount = 0
                }
                // Example: with adsEvery at 5, a sixth paced attempt within 20 minutes of the last
                // ad returns here.
                if (adCount >= adsEvery) {

                    return
                }
                if (pacedInterstitialAd != null) {
                    pacedInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            loadInterstitialAd()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                        }

                        override fun onAdShowedFullScreenContent() {
                            pacedInterstitialAd = null
                            adCount++
                            AdManager().show("admob") // for the debug panel, as the rewarded ads are

                            PreferenceManager.getDefaultSharedPreferences(this@Main).edit()
                                .putLong("lastAd", System.currentTimeMillis())
                                .apply()
                        }
                    }
                } else {
                    // No paced ad is loaded, so a load starts. pacedInterstitialAd is still null,
                    // so the show below does nothing this time.
                    loadInterstitialAd()
                }
                pacedInterstitialAd?.show(this)
            }
        }
    }

    // Unlocking a wallpaper (a rewarded ad or tokens), My Wallpapers and the token bar

    // Available tokens for [CategoryItem]s: the free two, plus earned and bought ones, less one
    // for each paid wallpaper in My Wallpapers (applyPurchases counts them).
    private var tokens = 2
    /**
     * Tokens from watching rewarded ads, saved as earned_tokens. applyPurchases reads it back from
     * preferences before computing the balance.
     */
    var earnedTokens: Int = 0
    // Rewarded ads still to watch before one token is granted
    private var adsRemainingForToken = 5L
    // A rewarded ad is being shown: set as it starts, cleared when it is dismissed or fails to show
    private var adLoading: Boolean = false
    /**
     * Set to true by every rewarded-ad event in showRewardedAd.
     */
    private var active = false
    /**
     * The wallpaper being unlocked. The item dialogs, the reward callback and
     * onSetWallpaperResumed all act on it, so it must be set before any of them runs.
     */
    var currentCategory: CategoryItem? = null
    // Dialog currently shown
    private var dialog: Dialog? = null
    /**
     * Only one message dialog exists at a time. showMessageDialog dismisses the old one, and the
     * positive and negative callbacks set this to null.
     */
    var messageDialog: Dialog? = null
    /**
     * Read by onRewardedAdResult and onPurchasesUpdated. handleResumeMode and showMessageDialog
     * replace it.
     */
    private var resumeMode: ResumeMode = ResumeMode.NONE
    /**
     * Pairs of account email (or "") and item, saved as JSON under My Wallpapers. Each entry with
     * a token price above 0 costs one token in applyPurchases.
     */
    var myWallpapers: MutableList<Pair<String, CategoryItem>> = ArrayList()
    /**
     * Pairs of account email (or "") and purchase, saved under purchases after CloudBackup.encode.
     * Token packs and marker purchases are counted from it.
     */
    var purchases: MutableList<Pair<String, MyPurchase>> = ArrayList()
    /**
     * Set from Google's last sign-in in onCreate, and by the sign-in result and sign-out. Backups
     * and new list entries are keyed by its email.
     */
    var signedInAccount: GoogleSignInAccount? = null

    /**
     * Sets the item first, because every dialog below and the reward callback read
     * currentCategory. Example: a 1-token item with show_rewarded false and 0 tokens left gets
     * NOT_NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS.
     */
    override fun onItemSelected(mItem: CategoryItem) {
        this.currentCategory = mItem
        // A wallpaper already in My Wallpapers is set, not unlocked again.
        if (InCategoryFragment.itemsOf(this, "My Wallpapers").any { it.theme_name == mItem.theme_name }) return applyWallpaper(mItem)
        // ShopingAbility is built from isPremium and the current balance by getShopingAbility.
        // When its isPremium() is true, the plain confirmation is shown instead of the unlock
        // dialog.
        if (getShopingAbility().isPremium()) {
            val p = getString(R.string.prompt_add_premium, mItem.theme_name)
            showCategoryDialog(
                null,
                p,
                getString(R.string.add_it)
            )
        } else {
            val adsMode =
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("show_rewarded", false)
            // Items costing 0 tokens are free whatever the balance or ads mode. Otherwise the
            // "show_rewarded" console value (RemoteSettings; true by default) picks the NOT_PAY cases over the
            // NOT_NOT_PAY ones. A balance below 1 picks the "not enough tokens" variant.
            if (mItem.tokens == 0) {
                showItemDialog(DialogCase.ITEM_FREE)
            } else if (adsMode) {
                if (tokens < 1) showItemDialog(DialogCase.NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS) else showItemDialog(DialogCase.NOT_PAY_ITEM_PAID_ENOUGH_TOKENS)
            } else {
                if (tokens < 1) showItemDialog(DialogCase.NOT_NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS) else
                    showItemDialog(DialogCase.NOT_NOT_PAY_ITEM_PAID_ENOUGH_TOKENS)
            }
        }
    }

    private fun getShopingAbility(): ShopingAbility {
        return ShopingAbility(isPremium, tokens)
    }

    /*
     * Shows a dialog for the current category; confirming it unlocks and applies the wallpaper.
     */
    private fun showCategoryDialog(title: String?, message: String?, buttonLabel: String?) {
        // A finishing activity cannot show a dialog, so the request is dropped.
        if (isFinishing) return
        dialog = DialogBuilder(this)
                .setTitle(title)
                .setMessage(message!!)
                .setPositiveText(buttonLabel!!)
                .setNegativeText(getString(R.string.no))
                .setCancelable(true)
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        // Example: a 1-token item adds the premium marker (worth 1 token), and
                        // then its My Wallpapers entry (1 spent), so the computed balance is
                        // unchanged. A free item adds only the entry.
                        if (currentCategory != null && currentCategory!!.tokens > 0) {
                        updateCategory(this@Main, "premium", true)
                        }
                        // Also saves the list, backs up the item and opens its preview in
                        // getMyItems.
                        addToMyWallpapers(currentCategory)
                        // Passes the item's name, the ad-free flag, and whether My Wallpapers
                        // holds more entries than the item's token price.
                        AdManager().start(this@Main, currentCategory?.theme_name!!, isAdsReady(), (getCategoryPairs(this@Main).size > getTokenPrice(this@Main)))
                    }
                }).setNegativeListener(NoOpAction())
                .show()
    }

    /**
     * Shared do-nothing callback for negative buttons and dismiss listeners.
     */
    class NoOpAction : DialogCallback {
        override fun onClick() { }
    }

    /** A premium user's paid item is paid by a "premium" marker purchase, one token. */
    private fun updateCategory(main: Main, key: String, v: Boolean) {
        main.savePurchase(key, v)
    }

    /**
     * Returns the live list itself, not a copy.
     */
    fun getCategoryPairs(main: Main): List<Pair<String, CategoryItem>> {
        return main.myWallpapers
    }

    /**
     * 0 when no item is selected.
     */
    private fun getTokenPrice(main: Main): Int = main.currentCategory?.tokens ?: 0

    /**
     * Lets a premium user's OK button add the item without an ad.
     */
    private fun isPremiumChecked(): Boolean = isPremium

    /** True for an ad-free user, who gets no ads before a wallpaper is set. */
    private fun isAdsReady(): Boolean = adsRemoved

    /**
     * Dismisses the previous dialog and builds the unlock dialog. okButton adds the item (premium
     * users) or shows a rewarded ad, and tokensButton pays with a token or opens the shop. The
     * case decides which buttons show and what tokensButton does.
     */
    @SuppressLint("SetTextI18n")
    private fun showItemDialog(dc: DialogCase) {

        if (!isFinishing && !isDestroyed) {
            dialog?.dismiss()


            val dialogView = layoutInflater.inflate(R.layout.ad_dialog, null)
            val builder = DialogBuilder(this)
                .setMessage(getString(R.string.prompt_add_premium,currentCategory?.theme_name))
                .setView(dialogView).setCancelable(true).setCanceledOnTouchOutside(true)
            dialog = builder.show()

            val wallpaperBtn = dialogView.findViewById<Button>(ViewIds.okButton)
            when(dc) {
                DialogCase.ITEM_FREE -> {
                    dialogView.findViewById<Button>(ViewIds.tokensButton).visibility = View.INVISIBLE
                    // For ad-free users the OK button keeps its text but loses its left icon, by
                    // setting the drawable's alpha to 0.
                    if (adsRemoved) {
                        wallpaperBtn.compoundDrawables[0]?.alpha = 0
                    }
                }
                DialogCase.NOT_PAY_ITEM_PAID_ENOUGH_TOKENS -> {
                    // Paying with a token only adds the entry. applyPurchases then counts it as
                    // spent, which lowers the balance by one.
                    dialogView.findViewById<Button>(ViewIds.tokensButton).setOnClickListener {
                        dialog?.dismiss()
                        addToMyWallpapers(currentCategory)
                    }
                }
                DialogCase.NOT_PAY_ITEM_PAID_NOT_ENOUGH_TOKENS -> {
                    // With no tokens left, the same button leads to the shop instead.
                    dialogView.findViewById<Button>(ViewIds.tokensButton).text = getString(R.string.get_tokens)
                    dialogView.findViewById<Button>(ViewIds.tokensButton).setOnClickListener {
                        dialog?.dismiss()
                        showShopDialog()
                    }
                }
                DialogCase.NOT_NOT_PAY_ITEM_PAID_ENOUGH_TOKENS -> {
                    // Without the ads mode, the ad button is hidden and only tokens or the shop
                    // remain.
                    dialogView.findViewById<Button>(ViewIds.okButton).visibility = View.INVISIBLE
                    dialogView.findViewById<Button>(ViewIds.tokensButton).setOnClickListener {
                        dialog?.dismiss()
                        addToMyWallpapers(currentCategory)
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
            // Users who still see ads get the ads_ok label on the OK button.
            if (!adsRemoved) {
                wallpaperBtn.text = getString(R.string.ads_ok)
            }
            // For non-premium users the item is added only after the reward, in
            // onRewardedAdResult, and not on this click.
            wallpaperBtn.setOnClickListener {
                if (isPremiumChecked()) {
                    dialog?.dismiss()
                    addToMyWallpapers(currentCategory)
                } else {
                    dialog?.dismiss()
                    showRewardedAd()
                }
            }
        }
    }

    /**
     * Shows the loaded rewarded ad. The reward callback decides what it earned from resumeMode,
     * and dismissal then runs the step it set. With no ad loaded, a message is shown and a new
     * load starts.
     */
    private fun showRewardedAd() {

        val ad = rewardedAd
        if (ad != null) {
            // Marks the ad as on screen until it is dismissed or fails to show.
            adLoading = true

            ad.fullScreenContentCallback = object : FullScreenContentCallback() {

                override fun onAdShowedFullScreenContent() {
                    setActive(this@Main, true)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    setActive(this@Main, true)
                    // adLoading was set just before show, so the first failure gets past this
                    // check and shows the message. After that adLoading is false.
                    if (!isRewardedAdShowing(this@Main)) return
                    adLoading = false
                    setResumeMode(ResumeMode.NONE)
                    this@Main.showMessageDialog(
                        null,
                        this@Main.getString(R.string.ads_unavailable),
                        null,
                        this@Main.getString(R.string.ok),
                        MDialogAction.NO_ACTION
                    )
                }
                override fun onAdDismissedFullScreenContent() {
                    adLoading = false
                    setActive(this@Main, true)
                    // A rewarded ad can be shown only once, so the reference is dropped and a
                    // replacement loads.
                    rewardedAd = null
                    loadRewardedAd()
                    // Runs whatever step the reward callback left in resumeMode, for example
                    // SHOW_SET_WALLPAPER or SHOW_PROMPT_NEXT_AD. If no reward was earned, the mode
                    // set before the ad is run again, and for ADS_MODE_ADS_FOR_TOKEN that shows
                    // another ad.
                    restoreSavedState(this@Main)
                }
            }

            rewardedAd!!.show(this@Main) { item -> onRewardedAdResult(this@Main, item) }
        } else {
            // No ad to watch: nothing is granted, in any mode.
            showMessageDialog(
                null,
                getString(R.string.ads_unavailable),
                null,
                getString(R.string.ok),
                MDialogAction.NO_ACTION
            )

            // A token ad load is already under way, so no second load is started.
            if (tokenAdPending) return
            loadRewardedAd()
        }
    }

    /**
     * In token mode, each reward counts down pref_ads_remain_for_1_token. Example: with
     * adsPerToken 5 and nothing stored, 5 − 1 = 4 is saved and the prompt for the next ad follows;
     * the fifth ad gives 1 − 1 = 0 < 1, the counter is reset to 5, and a token is granted on
     * dismissal. Other rewards unlock currentCategory, or the ringtone.
     */
    private fun onRewardedAdResult(main: Main, reward: RewardItem) {
        if (main.getResumeMode() == ResumeMode.ADS_MODE_ADS_FOR_TOKEN) {
            main.adsRemainingForToken = PreferenceManager.getDefaultSharedPreferences(main)
                .getLong("pref_ads_remain_for_1_token", main.adsPerToken) - 1L
            PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("pref_ads_remain_for_1_token", main.adsRemainingForToken).apply()
            if (main.adsRemainingForToken < 1L) {
                main.adsRemainingForToken = main.adsPerToken
                main.setResumeMode(ResumeMode.GIVE_TOKEN_FROM_ADS)
                PreferenceManager.getDefaultSharedPreferences(main).edit()
                    .putLong("pref_ads_remain_for_1_token", main.adsRemainingForToken).apply()
                AdManager().show("admob")
            } else {
                main.setResumeMode(ResumeMode.SHOW_PROMPT_NEXT_AD)
            }
        } else {
            AdManager().show("admob")
            // Ringtone ads grant no tokens; their reward unlocks the waiting ringtone.
            if (main.getResumeMode() != ResumeMode.NEXT_AD_IS_FOR_RINGTONE) {
                val item = main.currentCategory
                if (item != null) {
                    // Example: a 1-token item adds 1 to earnedTokens, and its new My Wallpapers
                    // entry adds 1 to spent, so the balance stays the same.
                    main.earnedTokens += item.tokens
                }
                PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("earned_tokens", main.earnedTokens).apply()
                PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("lastAd", System.currentTimeMillis()).apply()
                // Saves the item and opens its preview before the ad is dismissed. The
                // set-wallpaper step runs after the dismissal.
                main.addToMyWallpapers(main.currentCategory)
                main.setResumeMode(ResumeMode.SHOW_SET_WALLPAPER)
            } else RewardAdManager.onRewardEarned()
        }
    }

    /**
     * Read by the reward callback and by onPurchasesUpdated to decide what a reward or a purchase
     * means.
     */
    fun getResumeMode(): ResumeMode = resumeMode

    /**
     * Called before an ad starts, so the reward callback can see what the ad was for.
     */
    fun setResumeMode(mode: ResumeMode) {
        this.resumeMode = mode
    }

    /**
     * Takes the activity as a parameter, so the ad callbacks can call it as setActive(this@Main,
     * ...).
     */
    private fun setActive(main: Main, b: Boolean) {
        main.active = b
    }

    /**
     * True from the moment a rewarded ad starts showing until it is dismissed or fails to show.
     */
    fun isRewardedAdShowing(main: Main): Boolean {
        return main.adLoading
    }

    /**
     * Dispatches whatever resumeMode holds after a rewarded ad is dismissed.
     */
    private fun restoreSavedState(main: Main) {
        main.handleResumeMode(main.resumeMode)
    }

    /** Carries on with what was pending when an ad, the shop or a picker returned. */
    private fun handleResumeMode(mode: ResumeMode) {
        // Stores the mode before acting on it, so a rewarded ad started here
        // (ADS_MODE_ADS_FOR_TOKEN) still finds it in its reward callback. The dialog branches
        // reset it to NONE through showMessageDialog.
        resumeMode = mode
        when (mode) {
            ResumeMode.ADS_MODE_ADS_FOR_TOKEN -> showRewardedAd()
            ResumeMode.SHOW_PROMPT_NEXT_AD -> {
                // Shows how many ads are still needed. The positive button (SHOW_NEXT_AD) comes
                // back here in token mode.
                val adsRemain = PreferenceManager.getDefaultSharedPreferences(this).getLong("pref_ads_remain_for_1_token", adsPerToken)
                showMessageDialog(null, getString(R.string.token_desc1_ad, adsRemain.toString()), getString(R.string.not_now), getString(R.string.ok), MDialogAction.SHOW_NEXT_AD)
            }
            ResumeMode.GIVE_TOKEN_FROM_ADS -> {
                // Saves the new token, then recomputes the balance and shows it in the token bar.
                earnedTokens += 1
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("earned_tokens", earnedTokens).apply()
                applyPurchases(purchases)
                showMessageDialog(null, getString(R.string.token_desc_got), null, getString(R.string.ok), MDialogAction.GIVE_TOKEN)
            }
            // The reward has already been handed to RewardAdManager, so the ringtone ad has
            // nothing left to do here.
            ResumeMode.NEXT_AD_IS_FOR_RINGTONE -> resumeMode = ResumeMode.NONE
            ResumeMode.SHOW_SET_WALLPAPER, ResumeMode.SHOW_SET_VIDEO_FROM_GALLERY -> onSetWallpaperResumed(mode)
            // These come from the shop screen's result and are each run once through onShopResult.
            ResumeMode.PURCHASE, ResumeMode.RESTORE, ResumeMode.SUBS_LINK, ResumeMode.SHOW_LOGIN, ResumeMode.SHOW_FB -> onShopResult(mode)
            else -> {}
        }
    }

    /**
     * Replaces any open message dialog and resets resumeMode to NONE, so a pending step does not
     * run again once its message is on screen. message is required, and a null throws. The
     * positive button is added only when positiveText is given, and the negative button only when
     * negativeText is.
     */
    fun showMessageDialog(title: String?, message: String?, negativeText: String?, positiveText: String?, action: MDialogAction) {
        if (isFinishing || isDestroyed) return
        if (messageDialog != null) {
            messageDialog?.dismiss()
            messageDialog = null
        }
        resumeMode = ResumeMode.NONE
        val builder = DialogBuilder(this)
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

    /** The message dialog's positive button: another ad for a token, or only closing. */
    class MessageActionCallback(private val action: MDialogAction, private val main: Main) : DialogCallback {
        override fun onClick() {
            main.messageDialog = null
            if (action == MDialogAction.SHOW_NEXT_AD) main.handleResumeMode(ResumeMode.ADS_MODE_ADS_FOR_TOKEN)
        }
    }

    /** Adds a wallpaper (or with null, nothing) to My Wallpapers, keyed by the signed-in account. */
    private fun addToMyWallpapers(item: CategoryItem?) {
        // Reloads purchases from preferences before adding anything, so the balance computed in
        // getMyItems reflects the saved list. With nothing saved, the list in memory is kept. A
        // null item only recomputes and saves.
        val accountId: String? = signedInAccount?.email
        var pair: Pair<String, CategoryItem>? = null
        if (item != null) {
            // Without a signed-in account the entry is keyed by "".
            pair = Pair(accountId ?: "", item)
        }
        val string = PreferenceManager.getDefaultSharedPreferences(this).getString("purchases", "")!!
        if (string == "") {
            getMyItems(pair)
        } else {
            // Purchases are stored encoded by CloudBackup.encode and must be decoded before Gson
            // can read them.
            val sPur = CloudBackup.decode(string)
            var list: MutableList<Pair<String, MyPurchase>>
            try {
                list = Gson().fromJson(sPur, object : TypeToken<MutableList<Pair<String, MyPurchase>>>() {}.type)
                for (entry in list) {
                    // Gson fills a Pair from an older save of plain MyPurchase objects with null
                    // fields. This check turns such a list into the fallback path.
                    if (entry.first == null || entry.second == null) {
                        throw Exception("List is old type")
                    }
                }
            } catch (e: Exception) {
                // Older saves hold plain purchases without the account id
                list = ArrayList()
                try {
                    val oldPurchases: ArrayList<MyPurchase> =
                        Gson().fromJson(sPur, object : TypeToken<MutableList<MyPurchase>>() {}.type)
                    for (purchase in oldPurchases) {
                        // Old purchases are kept with an empty account key.
                        list.add(Pair("", purchase))
                    }
                } catch (e2: Exception) {
                    // Unreadable data leaves the list empty
                }
            }
            // Replaces the list in memory with what was read, which is empty when neither format
            // could be parsed.
            purchases = list
            getMyItems(pair)
        }
    }

    /**
     * Backs up the new item and loads My Wallpapers, sorted by name, from either save format. It
     * then appends the item, saves the list in the new format and recomputes the balance. Finally
     * it opens the preview for the item.
     */
    private fun getMyItems(pair: Pair<String, CategoryItem>?) {

        val acc = signedInAccount?.email?:""

        if (pair != null) {
            // The upload result is not waited for. The local save below happens whether or not the
            // upload works.
            CloudBackup.uploadItem(this, signedInAccount, pair.second, object : CloudBackup.BooleanCallback {
                override fun onResult(success: Boolean) {
                } })
        }

        var gson = Gson()
        var json = PreferenceManager.getDefaultSharedPreferences(this).getString("My Wallpapers", "")
        val wallpapers = when (json) {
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
                    // Sorted by theme_name, with a null name counting as "". The item added below
                    // goes at the end until the next load sorts it.
                    temp.sortBy{ it.second?.theme_name?:"" }
                    temp
                } catch (e: Exception) {
                    //Previous version. Get old list and transfer it to new one
                    val myType =
                        object : TypeToken<ArrayList<CategoryItem>>() {}.type
                    // The old format is a plain list of CategoryItem. Each entry gets the current
                    // account's email, or "".
                    val temp =
                        gson.fromJson<ArrayList<CategoryItem>>(json,
                            myType
                        )
                    val newList =
                        ArrayList<Pair<String, CategoryItem>>()
                    for (t in temp) {
                        newList.add(Pair(acc, t))
                    }
                    newList
                }
            }
        }
        // Adding an item already in the list makes a second entry. onItemSelected avoids this for
        // My Wallpapers items by applying them instead.
        pair?.let { wallpapers.add(it) }
        this.myWallpapers = wallpapers

        json = gson.toJson(wallpapers,
            object : TypeToken<List<Pair<String, CategoryItem>>>() {}.type
        )

        // The list is always saved in the new paired format, so the old-format path runs only once
        // per old save.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("My Wallpapers", json).apply()

        // Run after myWallpapers is replaced, so the new paid item already counts as spent.
        applyPurchases(purchases)

        pair?.second?.let {
            // getMyItems can be reached from billing callbacks, so the preview is opened on the UI
            // thread.
            runOnUiThread {
                showItemPreview(
                    it
                )
            }
        }
    }

    /**
     * Does nothing when no preview screen has been opened.
     */
    private fun showItemPreview(item: CategoryItem) {
        previewFragment?.showItem(item, null)
    }

    /**
     * Recomputes the entitlements and the token balance from the purchases, the earned tokens and
     * the paid wallpapers in My Wallpapers, stores the balance (tokens_now) and shows it.
     */
    private fun applyPurchases(list: List<Pair<String, MyPurchase>>?) {
        // Computes the balance as 2 free tokens + earned + bought − spent, where spent counts My
        // Wallpapers entries with a price above 0. Example: tokens_5 and rate bought (6), 3 earned
        // and 2 paid wallpapers give 2 + 3 + 6 − 2 = 9.
        var bought = 0
        list?.forEach { (_, purchase) ->
            when (val sku = purchase.sku) {
                "unlock_all", "special_offer_premium" -> isPremium = true
                "remove_ads" -> adsRemoved = true
                else -> bought += TOKEN_SKUS[sku] ?: 0
            }
        }
        // Preferences win over the field. The field's value is used only when nothing has been
        // saved.
        earnedTokens = PreferenceManager.getDefaultSharedPreferences(this).getInt("earned_tokens", earnedTokens)
        val spent = myWallpapers.count { it.second.tokens > 0 }
        tokens = 2 + earnedTokens + bought - spent
        // Saved as tokens_now so other screens can read the balance.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("tokens_now", this.tokens).apply()
        PremiumManager.setPremium(isPremium)
        runOnUiThread {
            // Premium users see ∞ instead of a number, whatever the computed balance.
            if (isPremium) setUnlimitedTokensText() else setTokenBalanceText()
        }
    }

    /** Records a marker purchase (rate, fb_post, premium: one token each) and applies it. */
    private fun savePurchase(marker: String, b: Boolean) {
        // False adds nothing. True appends a marker whose SKU and data are both the marker name,
        // saves it encoded and recomputes the balance.
        if (!b) return
        purchases.add(Pair(signedInAccount?.email ?: "", MyPurchase(marker, marker)))
        val json = Gson().toJson(purchases, object : TypeToken<List<Pair<String, MyPurchase>>>() {}.type)
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("purchases", CloudBackup.encode(json)).apply()
        applyPurchases(purchases)
    }

    private fun setUnlimitedTokensText() {
        // The infinity sign shown for premium users.
        findViewById<View>(ViewIds.tokensBar).findViewById<TextView>(ViewIds.tokensCount).text = "\u221E"
    }

    private fun setTokenBalanceText() {
        findViewById<View>(ViewIds.tokensBar).findViewById<TextView>(ViewIds.tokensCount).text = "$tokens"
    }

    /**
     * Replaces both lists with the saved ones and applies them. Gson returns null for an empty
     * string, so an empty save becomes an empty list. The restoring dialog, when given, is closed
     * only after the data is applied.
     */
    private fun loadSavedData(pair: Pair<ProgressBar, Dialog>?) {
        val savedItems = PreferenceManager.getDefaultSharedPreferences(this).getString("My Wallpapers", "")
        val itemsString = savedItems ?: ""
        myWallpapers = Gson().fromJson(itemsString, object : TypeToken<MutableList<Pair<String, CategoryItem>>>() {}.type) ?: ArrayList()
        val savedPurchases = PreferenceManager.getDefaultSharedPreferences(this).getString("purchases", "")
        // Decoded the same way addToMyWallpapers does it, since the purchases are saved encoded.
        val purchasesString = if (savedPurchases != null) CloudBackup.decode(savedPurchases) else ""
        purchases = Gson().fromJson(purchasesString, object : TypeToken<MutableList<Pair<String, MyPurchase>>>() {}.type) ?: ArrayList()
        applyPurchases(purchases)
        if (pair != null) {
            pair.second.dismiss()
        }
    }

    // AI Dreams, from its category: the gallery (grid and pager), the request form with its
    // photo (picked or taken, then cropped) and quota ad, and the result screen.

    init {
        // The companion's adManager is assigned when the activity is constructed, so it belongs to
        // the most recently created Main.
        adManager = AdManager(this)
    }

    /**
     * The title is set after the transaction is started, so the gallery is saved on the back stack
     * under the previous screen's title.
     */
    private fun showAiDreams(catItem: CatItem) {
        showAiScreen(Gallery())
        findViewById<TextView>(ViewIds.toolbarTitle).text = catItem.nameTranslated
    }

    /** Opens an AI Dreams screen in main_container; Back returns to the one before, with its title. */
    fun showAiScreen(fragment: Fragment) {
        supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.main_container, fragment).addToBackStackUnderTitle().commit()
    }

    /** The pager over the gallery's items, at the tapped one, with the native ads between them. */
    fun showAiGallery(position: Int, items: MutableList<AiWallpaperItem>) {
        // The native-ad pool is shared with the pager, as it is with the other list screens.
        showAiScreen(GalleryBig.newInstance(position, "", items, nativeAds))
    }

    /**
     * The fragment in front. The photo callbacks below cast it and do nothing when another screen
     * has replaced the request form.
     */
    private fun aiScreen() = supportFragmentManager.findFragmentById(R.id.main_container)

    /**
     * A fixed file name, so each photo taken overwrites the last one.
     */
    private fun cameraFile() = File(StorageDirs.workDir(this), "camera.jpg")

    /**
     * Activity-result launchers must be registered before the activity is started, which these
     * property initialisers do during construction. A cancelled pick gives a null uri and is
     * ignored.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) (aiScreen() as? AiRequest)?.launchCropper(uri)
    }

    /**
     * TakePicture writes into the Uri given at launch and reports only success, so the result is
     * read back from cameraFile().
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) (aiScreen() as? AiRequest)?.launchCropper(Uri.fromFile(cameraFile()))
    }

    /**
     * The cropper's output Uri comes from UCrop.getOutput. It is used only with RESULT_OK, and its
     * whole content is read into memory for the form.
     */
    private val cropPhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.let { UCrop.getOutput(it) }
        if (result.resultCode == RESULT_OK && uri != null) {
            (aiScreen() as? AiRequest)?.setSelectedImage(contentResolver.openInputStream(uri)?.use { it.readBytes() }, uri)
        }
    }

    override fun onGalleryRequested() = pickPhoto.launch("image/*")

    /**
     * The authority must match the FileProvider declared for packageName.provider, or
     * getUriForFile throws.
     */
    override fun onCameraRequested() = takePhoto.launch(FileProvider.getUriForFile(this, "$packageName.provider", cameraFile()))

    override fun onCropIntentReady(intent: Intent) = cropPhoto.launch(intent)

    /** The AI service took the request: its result screen follows the service's messages. */
    override fun onRewardResult(ok: Boolean) = showAiScreen(AiResult.createForWallpaper(false))

    /** The hour's free requests are spent: a rewarded ad pays for this one. */
    override fun onAdWatched() {
        // dismissAd runs on both the failure and the reward path. A reward resends the waiting
        // request with its ad flag set.
        adManager.showRewardedAd(object : AdCallback {
            override fun onAdShowing(isShowing: Boolean) {}

            override fun onAdFailed() {
                adManager.dismissAd()
                showMessageDialog(null, getString(R.string.ads_unavailable), null, getString(R.string.ok), MDialogAction.NO_ACTION)
            }

            override fun onRewardEarned() {
                adManager.dismissAd()
                (aiScreen() as? AiRequest)?.sendRequest(true)
            }
        })
    }

    /** The gallery's rewarded ad paid for a save (0) or a set as wallpaper (1). */
    override fun onItemUnlocked(position: Int) {
        (aiScreen() as? GalleryBig)?.saveImage(this, position == 1)
    }

    /**
     * create may return null, and then no screen opens.
     */
    override fun onRegenerateRequested(description: String, extra: String) {
        AiRequest.create(description, extra)?.let { showAiScreen(it) }
    }

    /** The rewarded ad shown is used up: the next one loads. */
    fun onRewardedAdUsed() {
        rewardedAd = null
        loadRewardedAd()
    }

    /**
     * Holds the token table, the shared AdManager and the key used to check purchase signatures.
     */
    companion object {
        /** The token packs: SKU to tokens. Marker purchases (rate, fb_post, premium) give one each. */
        private val TOKEN_SKUS = mapOf(
            "tokens_1" to 1, "tokens_2" to 2, "tokens_5" to 5, "tokens_10" to 10, "tokens_25" to 25,
            "25_tokens_for_5" to 25, "tokens_50" to 50, "50_tokens_for_25" to 50,
            "rate" to 1, "fb_post" to 1, "premium" to 1
        )

        /** The ad helper of the running Main: the screens over it show its rewarded ad through it. */
        lateinit var adManager: AdManager

        // Google Play's public key for this app: every purchase, the premium library's too, must be signed with it
        val BASE_64_ENCODED_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkIcAHLZ1bo+28fnAfcNut6Nv8AO0qJvR3deuTqIFrDskCZ6tk6cLbJuhwnJLtLKinFkfldCOC3wp2ciF0kCzPKu3Xw2mVk6rC809HS2A3o88Gzz0hQtMOwnb2Ej7JW3GNcWXXuTRoB4W3N0fKzwRpS1vSGDuWnB9sfIQKzYgR0nIyhNb7pgRP/DSpoJHKLBxm6SIvHtvLZCet9MwvTir4jx9UMvCIo5BX+8WDUmjb/I3QmaD6/8n7eDjkflBYCFV0rfuh9X7CHzCTI7D0p9XNQVemoSOP1KERRvwHeIXCJLiJHlGC+3VYE3U+P0wbBegiHqaTRabhc7vOYtt4xmEHwIDAQAB"
    }

    // Billing, purchases and the shop

    private lateinit var billingClient: BillingClient
    // A connection was started (setupBilling) and has not failed since
    private var billingReady: Boolean = false
    // The connection is up, so a purchase flow can launch
    private var billingConnected = false
    // The user asked for the shop while the store was still loading
    private var billingLoading = false
    // The subscriptions (querySubscriptions) and the in-app products (queryInAppPurchases)
    var skuDetailsList: List<SkuDetails> = ArrayList()
    /**
     * The in-app products from queryInAppPurchases. When it is not empty, onPremiumClick opens the
     * shop at once, and it also lets special offers and the popup show prices.
     */
    private var skuDetailsList2: List<SkuDetails> = ArrayList()
    // A product to buy as soon as billing is connected
    private var selectedSku: SkuDetails? = null
    /**
     * The SKU from the promo notification's intent. Set in readSpecialOffer and read by
     * showSpecialOffer and isRewardGranted.
     */
    private var specialOfferSku: String? = null
    /**
     * An offer with its own title, message and SKU. showSpecialOffer uses it in place of
     * specialOfferSku when it is set.
     */
    private var pending: FirebasePending? = null
    var proPopup: Dialog? = null
        private set
    // The inline shop
    private var loadingDialog2: Dialog? = null
    /**
     * The shop screen's last result. onShopResult reads the chosen product from it.
     */
    var pendingIntent: Intent? = null
    /**
     * Created on the first share. onActivityResult passes it every request code it does not handle
     * itself.
     */
    var callbackManager: CallbackManager? = null
    /**
     * The inline shop offers the month_sub row only while this is true.
     */
    private var isFirstLaunch: Boolean = true
    // The free tokens already given for a Facebook post and for a rating (marker purchases)
    private val fbPostBonus: Int get() = purchases.count { it.second.sku == "fb_post" }
    private val rewardTokens: Int get() = purchases.count { it.second.sku == "rate" }

    /**
     * Builds a new client on every call and connects it. Response code 0 is
     * BillingResponseCode.OK. A failure still recomputes the balance from the saved lists through
     * addToMyWallpapers(null), so the token bar is correct offline.
     */
    private fun setupBilling() {
        billingReady = true
        billingClient = BillingClient.newBuilder(this).setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingRes: BillingResult) {
                if (billingRes.responseCode == 0) {
                    onBillingConnected()
                } else {
                    onBillingUnavailable()
                    addToMyWallpapers(null)
                    setBillingConnected(false)
                }
            }

            // After a lost connection, the next purchase attempt calls setupBilling again.
            override fun onBillingServiceDisconnected() {
                setBillingConnected(false)
            }
        })
    }

    /** Restores the subscriptions, then the in-app purchases (handlePurchases goes on to them). */
    private fun onBillingConnected() {
        setBillingConnected(true)
        querySubscriptions()
    }

    /** The store can't be reached: a purchase waiting for it is dropped, and a user waiting for the shop is told. */
    private fun onBillingUnavailable() {
        // The waiting purchase is dropped, so it does not launch on a later connection.
        selectedSku = null
        if (isLoginPrompted()) {
            setBillingLoading(false)
            showStoreOutDialog(this)
        }
    }

    /** A connection that failed or was lost is no longer ready, so the next purchase starts billing again. */
    private fun setBillingConnected(connected: Boolean) {
        // billingReady falls with the connection, so launchPurchaseForDetails knows it must call
        // setupBilling.
        billingConnected = connected
        if (!connected) billingReady = false
    }

    /**
     * True from setupBilling until a setup failure or a disconnect.
     */
    fun isBillingReady(): Boolean {
        return billingReady
    }

    /**
     * Checks lateinit first, because billingClient may not have been assigned yet.
     */
    private fun isBillingClientReady(): Boolean = ::billingClient.isInitialized && billingClient.isReady

    /**
     * Set when the shop is asked for before the products are known. queryInAppPurchases clears it
     * when it shows the shop or the store-out message.
     */
    private fun setBillingLoading(loading: Boolean) {
        billingLoading = loading
    }

    /** True while the user waits for the shop to load: the shop, or the store-out message, follows. */
    private fun isLoginPrompted(): Boolean = billingLoading

    /** A special offer came in (remote config or the promo notification). */
    private fun isRewardGranted(): Boolean = specialOfferSku != null || pending != null

    /**
     * A product is waiting for billing to connect.
     */
    private fun isPurchaseInProgress(): Boolean = selectedSku != null

    /**
     * The in-app products, the list the shop needs before it can open.
     */
    private fun getSkuDetails(): List<SkuDetails> = skuDetailsList2

    /** Once a purchase is applied or restored the menu follows the entitlements (the Stop Ads row). */
    private fun refreshItems() = initMenu()

    /**
     * With products known, the shop opens at once. Otherwise the loading flag is set and billing
     * is started again (ending a ready client first), and queryInAppPurchases opens the shop when
     * it ends. A purchase already waiting makes the click a no-op.
     */
    private fun onPremiumClick(view: View) {
        if (isPurchaseInProgress()) {
            return
        }
        if (!getSkuDetails().isNullOrEmpty()) {
            showShopDialog()
        } else {
            setBillingLoading(true)
            if (isBillingClientReady()) {
                billingClient.endConnection()
                setupBilling()
            } else {
                setupBilling()
            }
        }
    }

    /**
     * Asks for the two subscription SKUs. Whatever the answer, handlePurchases goes on to the
     * in-app products.
     */
    private fun querySubscriptions() {

        val subscriptionSkus = ArrayList<String>()
        subscriptionSkus.add("month_sub")
        subscriptionSkus.add("grubl_premium_3_months")
        val params = SkuDetailsParams.newBuilder().setSkusList(subscriptionSkus).setType("subs")
        billingClient.querySkuDetailsAsync(params.build()) { d, l -> handlePurchases(this@Main, d, l) }

    }

    /**
     * On success, both entitlements are cleared in preferences and in the fields, and each
     * subscription that passes the check is granted again. A subscription that has lapsed
     * therefore loses its ad-free or premium state. In-app products are queried after this in
     * every case.
     */
    private fun handlePurchases(main: Main, response: BillingResult, skuIds: List<SkuDetails>?) {
        if (response.responseCode == 0 && skuIds != null) {
            main.skuDetailsList = skuIds
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("user_is_ads_free", false).apply()
            main.adsRemoved = false
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("unlock_all", false).apply()
            main.isPremium = false

            // Reads the subscriptions the store reports as owned. A missing list grants nothing.
            val result = billingClient.queryPurchases("subs")
            val purchases = result.purchasesList
            if (purchases != null) {
                for (purchase in purchases) {
                    if (checkPurchase(purchase)) grantPurchase(purchase)
                }
            }
        }
        // Runs even when the subscription query failed, so in-app purchases are still restored.
        queryInAppPurchases()
    }

    /**
     * Asks for the eleven in-app SKUs, then grants the owned ones. After that it carries on with
     * the first that applies: a waiting purchase, the shop the user asked for, a special offer, or
     * the start-up dialogs. Ad-free users stop after the grant.
     */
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
                skuDetailsList2 = list
                // The in-app unlock is read again below; a subscriber's premium, just restored by
                // handlePurchases, stays.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("unlock_all", isPremium).apply()
                // Token packs are consumed when granted, so only non-consumed products such as
                // unlock_all and remove_ads come back from this query.
                billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
                    ?.forEach { purchase ->
                        if (checkPurchase(purchase)) grantPurchase(purchase)
                    }
                // The menu is rebuilt from the entitlements in preferences, which adds or removes
                // the Stop Ads row.
                refreshItems()
                // Recomputes and shows the balance with the purchases just recorded.
                addToMyWallpapers(null)
                // Ad-free users get none of the follow-ups below.
                if (isAdsReady()) {
                    return@querySkuDetailsAsync
                }
                // A purchase that waited for billing launches now that the products are loaded and
                // the client is connected.
                if (selectedSku != null) {
                    launchPurchaseForDetails(selectedSku)
                } else if (isLoginPrompted()) {
                    setBillingLoading(false)
                    setIntroShown(false)
                    runOnUiThread {
                        showShopDialog()
                    }
                } else if (isRewardGranted()) {
                    runOnUiThread {
                        showSpecialOffer()
                    }
                } else {
                    // The start-up dialogs come only after billing, so the pro popup can show real
                    // prices.
                    checkStartupDialogs()
                }
            } else {
                // Without the product list the menu and balance are still refreshed, and a user
                // waiting for the shop gets the store-out message.
                refreshItems()
                addToMyWallpapers(null)

                if (isLoginPrompted()) {
                    setBillingLoading(false)
                    setIntroShown(false)
                    runOnUiThread {
                        showStoreOutDialog(this)
                    }
                }
            }
        }
    }

    /**
     * The purchase check: true when Google Play signed the purchase with the app's key. A purchase
     * that fails it is consumed and reported, and grants nothing.
     */
    private fun checkPurchase(purchase: Purchase): Boolean {
        // Checks the original JSON against its signature with the app's public key.
        if (PurchaseVerifier().verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, purchase.originalJson, purchase.signature)) return true
        // A purchase that fails the check is consumed, so it is not returned again on restore, and
        // it grants nothing.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { _, _ -> }
        AdManager().logInvalidPurchase(this, purchase.sku)
        return false
    }

    /**
     * What a purchase that passed the check grants, bought now or restored: premium for unlock_all,
     * special_offer_premium, the premium library's offers and grubl_premium_3_months (which is ad-free too), ad-free for
     * remove_ads and month_sub, and for any other product its tokens: it is recorded in purchases
     * (and backed up), then consumed so that it can be bought again. Only a PURCHASED purchase
     * grants; a pending one waits for its update. Returns true when it made the user premium.
     */
    fun grantPurchase(purchase: Purchase): Boolean {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return false
        val sku = purchase.sku
        // SKUs set in the premium library's configuration for its offers also count as premium.
        val offers = listOf(PhConfigKeys.PH_MAIN_OFFER, PhConfigKeys.PH_ONE_TIME_OFFER, PhConfigKeys.PH_ONE_TIME_OFFER_OLD_PRICE)
        val premium = sku == "unlock_all" || sku == "special_offer_premium" || sku == "grubl_premium_3_months" ||
            offers.any { PremiumHelper.getInstance().configuration[it] == sku }
        val adsFree = sku == "remove_ads" || sku == "month_sub" || sku == "grubl_premium_3_months"
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Token packs and any other SKU are saved as purchases, backed up and then consumed, so
        // the same pack can be bought again. applyPurchases later adds their tokens.
        if (!premium && !adsFree) {
            val myPurchase = MyPurchase(purchase.originalJson, purchase.signature)
            CloudBackup.uploadItem(this, signedInAccount, myPurchase, object : CloudBackup.BooleanCallback {})
            purchases.add(Pair(signedInAccount?.email ?: "", myPurchase))
            val json = Gson().toJson(purchases, object : TypeToken<List<Pair<String, MyPurchase>>>() {}.type)
            // Saved with the same encoding that loadSavedData and addToMyWallpapers decode.
            prefs.edit().putString("purchases", CloudBackup.encode(json)).apply()
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { _, _ -> }
            return false
        }
        // Play Billing refunds purchases left unacknowledged for three days.
        if (!purchase.isAcknowledged) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { }
        }
        // Each flag is written to preferences as well as the field, so the next start and initMenu
        // see it.
        if (premium) {
            isPremium = true
            prefs.edit().putBoolean("unlock_all", true).apply()
        }
        if (adsFree) {
            adsRemoved = true
            prefs.edit().putBoolean("user_is_ads_free", true).apply()
        }
        // The menu is rebuilt at once, so Stop Ads disappears right after a premium or ad-free
        // purchase.
        refreshItems()
        return premium
    }

    /**
     * Grants each purchased, checked item in the batch. After that the balance is recomputed and
     * one thank-you or premium dialog is shown. Example: a batch of tokens_5 then unlock_all moves
     * to SHOW_THANKS_FOR_PURCHASE, then USER_BOUGHT_PREMIUM, and the premium text is shown.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases1: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases1 != null) {
            purchases1.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // The signature check gates every entitlement.
                    if (checkPurchase(purchase)) {
                        // A premium purchase keeps its dialog over the thanks for another one in
                        // the same batch.
                        if (grantPurchase(purchase)) {
                            resumeMode = ResumeMode.USER_BOUGHT_PREMIUM
                        } else if (resumeMode != ResumeMode.USER_BOUGHT_PREMIUM) {
                            resumeMode = ResumeMode.SHOW_THANKS_FOR_PURCHASE
                        }

                        val adManager = AdManager()
                        adManager.logPurchase(this, purchase.sku, purchases1.size, purchase.purchaseTime)
                    }
                }
            }
            // Uses the saved purchases list, which grantPurchase has just appended token packs to,
            // not the batch itself.
            applyPurchases(purchases)

            when (resumeMode) {
                ResumeMode.USER_BOUGHT_PREMIUM -> {
                    // Reset before the dialog, so the same thank-you is not shown twice.
                    resumeMode = ResumeMode.NONE

                    showRateDialog(true, false, true, getString(R.string.go_premium_desc))
                }

                ResumeMode.SHOW_THANKS_FOR_PURCHASE -> {
                    resumeMode = ResumeMode.NONE

                    showRateDialog(true, false, true, getString(R.string.thank_you_purchase))
                }
                else -> {}
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            selectedSku?.let { AdManager().logPurchaseCanceled(this, it.sku) }
        }
    }

    /** The purchase flow (launchPurchaseFlow in other versions): it waits for billing when billing is not connected. */
    private fun launchPurchaseForDetails(details: SkuDetails?) {
        details?.let {
            if (!billingConnected) {
                selectedSku = it
                if (!isBillingReady()) {
                    setupBilling()
                }
                return
            }

            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(it).build()
            billingClient.launchBillingFlow(this, flowParams)
            // Cleared once the flow is launched, so a later billing callback does not launch it
            // again.
            selectedSku = null
        }
    }

    /**
     * Shows at most one dialog per start, in order: the double-mode promo until it has been
     * answered, then the sign-in offer until declined, then the pro popup for users with ads.
     */
    private fun checkStartupDialogs() {
        when {
            !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_double_mode_info", false) -> showDoubleModePromo()
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_login", true) -> requestSignIn()
            !adsRemoved && !isPremium -> try {
                showProPopup()
            } catch (e: Exception) {}
        }
    }

    /**
     * By default the shop is ShopActivity, given the products, subscriptions and token settings as
     * JSON extras. Its result comes back as request 300. With shopIsDialog true, an inline dialog
     * is built here instead, and its rows call the handlers below.
     */
    private fun showShopDialog() {
        if (isFinishing || isDestroyed) return
        loadingDialog2?.dismiss()
        if (!PreferenceManager.getDefaultSharedPreferences(this@Main).getBoolean("shopIsDialog", false)) {
            val intent = Intent(this@Main, ShopActivity::class.java)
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
            intent.putExtra(
                "tokenFofFB",
                fbPostBonus < 1 && canShareOnFacebook()
            )
            intent.putExtra( "title", if (signedInAccount == null) getString(R.string.disconnected) else getString(R.string.info_connected))
            // The shop's rewarded button shows its ad through adManager.
            if (!adsRemoved && !isPremium) adManager.loadRewardedAd()
            startActivityForResult(intent, 300)
            return

        }
        val view = layoutInflater.inflate(R.layout.shop_new, null)
        view.findViewById<TextView>(ViewIds.shopTitle).text = if (signedInAccount == null) getString(R.string.disconnected) else getString(R.string.info_connected)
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
            // A height of 0 together with INVISIBLE removes the row and the space it took, for
            // users who already have no ads.
            view.findViewById<RelativeLayout>(ViewIds.removeAdsLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.removeAdsLayout).visibility = View.INVISIBLE
        }
        val remoteValue = PreferenceManager.getDefaultSharedPreferences(this@Main).getBoolean("r_f_t", false)
        // The rate-for-a-token row shows only when r_f_t is true and no rate marker has been
        // recorded.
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
        if (fbPostBonus > 0 || !canShareOnFacebook()) {
            view.findViewById<RelativeLayout>(ViewIds.shareTokenLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.shareTokenLayout).visibility = View.INVISIBLE
        } else
            view.findViewById<RelativeLayout>(ViewIds.shareTokenLayout).setOnClickListener {
                loadingDialog2?.dismiss()
                shareOnFacebook()
            }

        // -1 from remote config turns both ad-token rows off.
        if (adsPerToken == -1L) {//ads disabled
            view.findViewById<RelativeLayout>(ViewIds.adTokenLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.adTokenLayout).visibility = View.INVISIBLE

            view.findViewById<RelativeLayout>(ViewIds.adTokenExtraLayout).layoutParams.height = 0
            view.findViewById<RelativeLayout>(ViewIds.adTokenExtraLayout).visibility = View.INVISIBLE
        } else {
            // Shows the ads still needed from the saved countdown, or the full adsPerToken when no
            // countdown is saved.
            val adsRemain = PreferenceManager.getDefaultSharedPreferences(this@Main).getLong(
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

        // Each product's SkuDetails is stored as its row's tag, which onPurchaseClick reads back.
        // A product without a matching row, such as 25_tokens_for_5, gets no button.
        for (detail in skuDetailsList2) {
            when {
                detail.sku == "tokens_1" -> {
                    view.findViewById<TextView>(ViewIds.tokens1Price).text = detail.price
                    view.findViewById<RelativeLayout>(ViewIds.tokens1Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens1Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_2" -> {
                    view.findViewById<TextView>(ViewIds.tokens2Price).text = detail.price
                    view.findViewById<RelativeLayout>(ViewIds.tokens2Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens2Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_5" -> {
                    view.findViewById<TextView>(ViewIds.tokens5Price).text = detail.price
                    view.findViewById<RelativeLayout>(ViewIds.tokens5Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens5Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_10" -> {
                    view.findViewById<TextView>(ViewIds.tokens10Price).text = detail.price
                    view.findViewById<RelativeLayout>(ViewIds.tokens10Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens10Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_25" -> {
                    view.findViewById<TextView>(ViewIds.tokens25Price).text = detail.price
                    view.findViewById<RelativeLayout>(ViewIds.tokens25Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens25Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "tokens_50" -> {
                    view.findViewById<TextView>(ViewIds.tokens50Price).text = detail.price
                    view.findViewById<RelativeLayout>(ViewIds.tokens50Layout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.tokens50Layout)
                        .setOnClickListener(purchaseClickListener)
                }

                detail.sku == "unlock_all" -> {
                    view.findViewById<TextView>(ViewIds.unlockAllPrice).text = detail.price
                    view.findViewById<RelativeLayout>(ViewIds.unlockAllLayout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.unlockAllLayout)
                        .setOnClickListener(purchaseClickListener)
                }
                detail.sku == "remove_ads" -> {
                    view.findViewById<TextView>(ViewIds.removeAdsPrice).text = detail.price
                    view.findViewById<RelativeLayout>(ViewIds.removeAdsLayout).tag = detail
                    view.findViewById<RelativeLayout>(ViewIds.removeAdsLayout)
                        .setOnClickListener(purchaseClickListener)
                }
            }
        }

        // The subscription row shows only when the first subscription returned is month_sub.
        // Otherwise it is collapsed to height 0.
        if (skuDetailsList.size > 0 && skuDetailsList[0] != null && skuDetailsList[0].sku == "month_sub" && isFirstLaunch
        ) {
            view.findViewById<TextView>(ViewIds.subscriptionText).text =
                getString(R.string.sub, skuDetailsList[0].price)
            val first = view.findViewById<RelativeLayout>(ViewIds.subscriptionLayout)
            first.setOnClickListener { onBuyFirstSkuClick(this, it) }
        } else {
            view.findViewById<RelativeLayout>(ViewIds.subscriptionLayout).layoutParams.height = 0
        }

    }

    /**
     * Opens the Play Store's subscription management page for the user's account.
     */
    private fun onSubscriptionsClick( main: Main, v: View?) {
        main.startActivity(
            Intent(
                "android.intent.action.VIEW",
                Uri.parse("http://play.google.com/store/account/subscriptions")
            )
        )
    }

    private fun onPurchaseClick( main: Main, v: View) {
        main.loadingDialog2?.dismiss()
        // The tag was set to the row's SkuDetails when the shop was built.
        val skuDetails: SkuDetails = v.tag as SkuDetails
        main.launchPurchaseForDetails(skuDetails)
        AdManager().trackPurchase(main, skuDetails.sku)
    }

    /**
     * Hides the rate row so it cannot be pressed twice. The review flow records the rate marker
     * (one token) when it completes.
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

    /** The inline shop's ads-for-a-token row: the same as the shop screen's free_token action. */
    private fun onAdsButtonClick(main: Main, v: View) {
        // The dialog closes first, because the rewarded ad takes over the screen.
        main.loadingDialog2?.dismiss()
        main.handleResumeMode(ResumeMode.ADS_MODE_ADS_FOR_TOKEN)
    }

    /** The inline shop's subscription row buys the first subscription (month_sub). */
    private fun onBuyFirstSkuClick(main: Main, v: View) {
        main.loadingDialog2?.dismiss()
        main.launchPurchaseForDetails(main.skuDetailsList[0])
    }

    /** The shop's results (onActivityResult 300, through handleResumeMode), each done once. */
    private fun onShopResult(mode: ResumeMode) {
        resumeMode = ResumeMode.NONE
        when (mode) {
            // The shop sends the chosen product as SkuDetails JSON under product. It launches now,
            // or once billing connects.
            ResumeMode.PURCHASE -> pendingIntent?.getStringExtra("product")?.let {
                launchPurchaseForDetails(Gson().fromJson(it, SkuDetails::class.java))
            }
            // A ready client re-runs the subscription and in-app pass, and otherwise billing is
            // started again, which leads to the same pass.
            ResumeMode.RESTORE -> if (isBillingClientReady()) querySubscriptions() else setupBilling()
            ResumeMode.SUBS_LINK -> onSubscriptionsClick(this, null)
            ResumeMode.SHOW_LOGIN -> showLoginDialog()
            else -> shareOnFacebook()
        }
    }

    /** The Facebook SDK starts only with the app's Facebook id in its manifest; without it there is no sharing. */
    private fun canShareOnFacebook(): Boolean = FacebookSdk.isInitialized() && ShareDialog.canShow(ShareLinkContent::class.java)

    /** A Facebook post about the app earns one token (the fb_post marker purchase). */
    private fun shareOnFacebook() {
        // One CallbackManager is kept, so onActivityResult can pass the share result to it.
        val manager = callbackManager ?: CallbackManager.Factory.create().also { callbackManager = it }
        val shareDialog = ShareDialog(this)
        shareDialog.registerCallback(manager, object : FacebookCallback<Sharer.Result> {
            // A successful post records the fb_post marker, worth one token.
            override fun onSuccess(result: Sharer.Result) = savePurchase("fb_post", true)
            override fun onCancel() {}
            override fun onError(error: FacebookException) {}
        })
        shareDialog.show(ShareLinkContent.Builder()
            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=$packageName")).build())
    }

    /**
     * Four kinds of result come back here: 1970 is the gallery video pick, 300 the shop, 174
     * Google sign-in, and any other code goes to the Facebook callback manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intentIn: Intent?) {
        super.onActivityResult(requestCode, resultCode, intentIn)
        when {
            // A video picked from the gallery (My Videos). Nothing picked leaves the
            // pending video as it was; the resume step runs only when both the Uri and its path
            // are non-null.
            requestCode == 1970 -> {
                val returnValue = intentIn?.data
                if (returnValue != null && returnValue.path != null) {
                    // Stores the Uri's string form. The permission step then sets it as the
                    // wallpaper.
                    pendingVideoPath = "$returnValue"
                    handleResumeMode(ResumeMode.SHOW_SET_VIDEO_FROM_GALLERY)
                }
            }
            requestCode == 300 && resultCode == Activity.RESULT_OK -> if (intentIn != null) {
                pendingIntent = intentIn
                // contains_product means a product was chosen. Otherwise the action extra names
                // the shop button that was pressed.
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
            // Google sign-in result
            requestCode == 174 -> {
                // A null intent is replaced by an empty one, so the sign-in API still returns a
                // result, a failed one.
                val signInAccountTask =
                    Auth.GoogleSignInApi.getSignInResultFromIntent(intentIn ?: Intent())
                if (signInAccountTask!!.isSuccess) {
                    // On success the account is stored, and handleSignInResult backs up and syncs
                    // with the cloud.
                    signedInAccount = signInAccountTask.signInAccount
                    handleSignInResult(true)
                } else
                    signOutOnUiThread()
            }
            else ->
                callbackManager?.onActivityResult(
                    requestCode, resultCode, intentIn
                )
        }
    }

    /**
     * Builds the upgrade popup with remove_ads and the three-month subscription. Each button
     * launches its product, and each row is left without a price or action when its product is
     * missing.
     */
    private fun showProPopup() {
        if (isFinishing || isDestroyed || isPaused) return
        proPopup?.dismiss()

        // lastOrNull means that if a SKU appears more than once, the last entry wins. One-time
        // products are read from skuDetailsList2 and subscriptions from skuDetailsList.
        val popupRemoveAds = skuDetailsList2.lastOrNull { it.sku == "remove_ads" }
        val popupSub3 = skuDetailsList.lastOrNull { it.sku == "grubl_premium_3_months" }

        val view: View = layoutInflater.inflate(R.layout.ad_pro_popup, null)
        val builder = DialogBuilder(this)
            .setMessage("")
            .setLayout(R.layout.fancy_minimal)
        proPopup = builder
            .setCustomView(view)
            .setHeaderDrawable(R.drawable.header_blue)
            .setCancelable(true)
            .show()

        if (popupRemoveAds != null)
            view.findViewById<TextView>(ViewIds.removeAdsPrice).text = popupRemoveAds.price


        // Leads to the full shop.
        view.findViewById<RelativeLayout>(ViewIds.shopButton).setOnClickListener {
            proPopup?.dismiss()
            showShopDialog()
        }

        if (popupRemoveAds != null)
            view.findViewById<RelativeLayout>(ViewIds.removeAdsButton).setOnClickListener {
                onSkuPurchaseConfirm(this, popupRemoveAds, it)
            }

        // The SKU check repeats the lastOrNull filter, so in practice only the null check decides.
        if (popupSub3 != null && popupSub3.sku == "grubl_premium_3_months") {
            view.findViewById<TextView>(ViewIds.sub3Price).text =
                getString(R.string.sub3, popupSub3.price)
            view.findViewById<RelativeLayout>(ViewIds.sub3Button).setOnClickListener {
                onSkuPurchaseConfirm(this, popupSub3, it)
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
     * The popup is dismissed before the purchase flow opens over it.
     */
    private fun onSkuPurchaseConfirm(main: Main, details: SkuDetails, view: View) {
        main.proPopup?.dismiss()
        main.launchPurchaseForDetails(details)
    }

    private fun onDialogDismiss(main: Main, view: View) {
        main.proPopup?.dismiss()
    }

    /**
     * With no pending offer, the notification's SKU is looked up among the in-app products. A
     * pending offer with a SKU uses its own title and message, and one without a SKU shows
     * nothing. Without a matching product, no dialog appears.
     */
    private fun showSpecialOffer() {
        val pending = pending
        if (pending == null) {
            var price = ""
            var offerSkuDetails: SkuDetails? = null
            for (sku in skuDetailsList2) {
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
            // skuDetailsList2.
            if (offerSkuDetails == null) return
            showPurchaseDialog(getString(R.string.special_offer_title), msg, getString(R.string.not_now), getString(R.string.get_it), offerSkuDetails)
        } else if (pending.sku != null) {
            var price = ""
            var offerSkuDetails: SkuDetails? = null
            for (sku in skuDetailsList2) {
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

    /**
     * Both labels are required, and a null for either throws. The positive button launches the
     * given product, and the negative one only closes.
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
            .setPositiveListener(object : DialogCallback {
                override fun onClick() {
                    launchPurchaseForDetails(details)
                }
            })
            .setNegativeListener(NoOpAction())
            .show()
    }

    /**
     * Tells the user the store could not be reached, with only an OK button.
     */
    private fun showStoreOutDialog(main: Main) {
        main.showMessageDialog(null,
            main.getString(R.string.store_out),
            null,
            main.getString(R.string.ok),
            MDialogAction.NO_ACTION)
    }

    // Browsing a category, a colour, New Wallpapers and My Wallpapers (InCategoryFragment),
    // the wallpaper preview (WallpaperPrevFragment) with its download banner, and removal from My
    // Wallpapers.

    private var uiReady: Boolean = false

    /**
     * The last preview opened. showItemPreview sends newly added items to it.
     */
    private var previewFragment: WallpaperPrevFragment? = null

    /**
     * The last list opened. Removal from My Wallpapers goes through it.
     */
    private var inCategoryFragment: InCategoryFragment? = null

    fun getInCategoryFragment(main: Main): InCategoryFragment? {
        return main.inCategoryFragment
    }

    /**
     * Ignored until the home screen has been shown once (uiReady). The colour list is opened in
     * mode 1, which can trigger a paced interstitial.
     */
    override fun onColorSelected(item: ColorItem) {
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
            ft.addToBackStackUnderTitle()
            setCurrentMode(colorAnim)
            // Set after the back-stack entry is named, so Back restores the earlier title.
            this@Main.findViewById<TextView>(ViewIds.toolbarTitle).setText(item.colorNameTranslated)
        }
        ft.commit()
    }

    /**
     * Forwards the fragment's download state to the banner.
     */
    override fun onDownloadStatusChanged(id: Int, name: String) {
        showDownloadStatus(id, name)
    }

    /**
     * Opens the preview for the given position in the category, with the shared native ads. A null
     * wallpaper commits an empty transaction.
     */
    override fun onWallpaperPreviewRequested(category: String, category_translated: String, index: Int, wallpaper: CategoryItem?) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        if (wallpaper != null) {
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            previewFragment = WallpaperPrevFragment.newInstance(index, category, category_translated, this.nativeAds)
            fragmentTransaction.replace(R.id.main_container, previewFragment!!)
            fragmentTransaction.addToBackStackUnderTitle()
            setCurrentMode(colorAnim)
            (findViewById<View>(ViewIds.toolbarTitle) as TextView).text = category_translated
            // The top bar goes translucent over the preview. onBackPressed makes it opaque again.
            animateHeader(false)
        }
        fragmentTransaction.commit()
    }

    /** The top bar turns translucent (over the preview) or opaque, over 400 ms. */
    private fun animateHeader(show: Boolean) {
        // The background's alpha runs from 0 to 255, so 100 is about 40 % opaque.
        findViewById<RelativeLayout>(ViewIds.topBar)?.background?.let {
            ObjectAnimator.ofPropertyValuesHolder(it, PropertyValuesHolder.ofInt("alpha", if (show) 255 else 100)).setDuration(400L).start()
        }
    }

    /**
     * My Videos opens the system video picker (request 1970). My 3D Photos opens its own list. Any
     * other category, except My Wallpapers, opens only after the last-ID check has set adShowing.
     * A null category commits an empty transaction.
     */
    fun onCatItemSelected(category: CatItem?) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (category != null) {
            if (category.name == "My Videos") {
                (findViewById<View>(ViewIds.loadingSpinner) as SpinKitView).visibility = View.INVISIBLE
                val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(intent, 1970)
            } else if (category.name == "My 3D Photos") {
                (findViewById<View>(ViewIds.loadingSpinner) as SpinKitView).visibility = View.INVISIBLE
                // The list is kept in a field, so it stays referenced while on screen.
                depthPhotosList = DepthPhotosList.newInstance(3, category.name, category.nameTranslated)
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                fragmentTransaction.replace(R.id.main_container, depthPhotosList!!)
                fragmentTransaction.addToBackStackUnderTitle()
                setCurrentMode(depthPhotosPos)
            } else {
                // Other categories only open while an ad is showing; the transaction is left uncommitted otherwise
                if (!adShowing && category.name != "My Wallpapers") {
                    // Returning here drops the transaction without committing it, so nothing
                    // changes on screen.
                    return
                }
                (findViewById<View>(ViewIds.loadingSpinner) as SpinKitView).visibility = View.INVISIBLE
                inCategoryFragment = InCategoryFragment.newInstance(3, category.name, category.nameTranslated, this.nativeAds)
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                fragmentTransaction.replace(R.id.main_container, inCategoryFragment!!)
                fragmentTransaction.addToBackStackUnderTitle()
                setCurrentMode(categoryAnim)
                (findViewById<View>(ViewIds.toolbarTitle) as TextView).text = category.nameTranslated
                val adManager = AdManager()
                adManager.logCategoryOpened(this, category.name)
            }
        }
        fragmentTransaction.commit()
    }

    private var depthPhotosList: DepthPhotosList? = null

    /**
     * Selection goes through onItemSelected, so this callback has nothing to do.
     */
    override fun onCategoryItemClicked(wallpaper: CategoryItem?) {
    }

    /**
     * Only items in My Wallpapers can be removed. A selection elsewhere does nothing here.
     */
    override fun onWallpaperItemSelected(category: String, category_translated: String, index: Int, wallpaper: CategoryItem?) {
        if (category == "My Wallpapers" && wallpaper != null) {
            showRemoveDialog(index, wallpaper)
        }
    }

    /**
     * A confirmed removal is handled by the list fragment that is open, and any exception it
     * throws is ignored.
     */
    private fun showRemoveDialog(index: Int, item: CategoryItem?) {
        if (this.isFinishing) return
        val builder = DialogBuilder(this)
        val title = getString(R.string.remove_confirm, item?.theme_name!!)
        builder.setMessage(title)
            .setNegativeText(getString(R.string.remove_no))
            .setPositiveText(getString(R.string.remove_ok))
            .setCancelable(true)
            .setPositiveListener(object : DialogCallback {
                override fun onClick() {
                    try{
                        getInCategoryFragment(this@Main)?.removeWallpaper(item?.theme_name!!, index)
                    }catch (ignored: Exception)
                    {

                    }

                }
            })
            .show()
    }

    // -2 hides the panel, -1 shows a running download, 0 a finished one, anything else a failure
    private fun showDownloadStatus(status: Int, name: String?) {
        // A running download pulses between full and 20 % opacity every 400 ms until 0 or a
        // failure cancels it. A finish or a failure fades the panel in over 400 ms, keeps it for 1
        // s and fades it out over 400 ms.
        when (status) {
            -2 -> {
                findViewById<LinearLayout>(ViewIds.downloadPanel).alpha = 0.0f
            }
            -1 -> {
                val panelId = ViewIds.downloadPanel
                findViewById<LinearLayout>(panelId).alpha = 1.0f
                findViewById<TextView>(ViewIds.downloadStatus).text = getString(R.string.downloading)
                findViewById<TextView>(ViewIds.downloadName).text = name
                val animation = AlphaAnimation(1.0f, 0.2f)
                animation.duration = 400L
                animation.repeatMode = Animation.REVERSE
                animation.repeatCount = Animation.INFINITE
                findViewById<LinearLayout>(panelId).startAnimation(animation)
            }
            0 -> {
                findViewById<TextView>(ViewIds.downloadStatus).text = getString(R.string.finished)
                val panelId = ViewIds.downloadPanel
                findViewById<LinearLayout>(panelId).animation?.cancel()
                findViewById<TextView>(ViewIds.downloadName).text = name
                findViewById<LinearLayout>(panelId).animate().alpha(1.0f).setDuration(400L)
                    .withEndAction {
                        findViewById<LinearLayout>(ViewIds.downloadPanel).animate().alpha(0.0f).setDuration(400L)
                            .setStartDelay(1000L).start()
                    }.start()
            }
            else -> {
                findViewById<TextView>(ViewIds.downloadStatus).text = getString(R.string.downloading_failed)
                val panelId = ViewIds.downloadPanel
                findViewById<LinearLayout>(panelId).animation?.cancel()
                findViewById<TextView>(ViewIds.downloadName).text = name
                findViewById<LinearLayout>(panelId).animate().alpha(1.0f).setDuration(400L)
                    .withEndAction {
                        findViewById<LinearLayout>(ViewIds.downloadPanel).animate().alpha(0.0f).setDuration(400L)
                            .setStartDelay(1000L).start()
                    }.start()
            }
        }
    }

    // The RingTones row and the ringtone ad
    private var ringtones: Ringtones? = null
    /**
     * Set by the ringtones screen through setSelectedIndex.
     */
    var ringtoneIndex = 0

    fun setSelectedIndex(index: Int) {
        ringtoneIndex = index
    }

    /** The RingTones row: the ringtones screen, on the category chosen last (ringtoneIndex). */
    private fun showRingtones() {
        // A new ringtones screen is created on each open, then put on the back stack under the
        // current title.
        ringtones = Ringtones.newInstance(false, "", "raw")
        val ft = supportFragmentManager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        ft.replace(R.id.main_container, ringtones!!)
        ft.addToBackStackUnderTitle()
        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.ringtones)
        ft.commit()
    }

    /**
     * Requests a rewarded ad for the ringtones section.
     */
    override fun onRingtoneAdRequested() {
        // The mode is set before the ad, so its reward unlocks the ringtone and not a wallpaper,
        // and dismissal clears the mode.
        resumeMode = ResumeMode.NEXT_AD_IS_FOR_RINGTONE
        showRewardedAd()
    }

    // Google sign-in and sign-out, cloud backup and restore of My Wallpapers and purchases.
    private var signInOptions: GoogleSignInOptions? = null

    /**
     * Created on the first sign-in and reused, so sign-out goes to the same client.
     */
    var signInClient: GoogleSignInClient? = null
    /**
     * A dialog that still exists is shown again instead of being built anew.
     */
    var loginDialog: Dialog? = null

    /** The start's sign-in offer: an account that Google still holds is kept, and nothing is offered for it. */
    private fun requestSignIn() {
        if (signedInAccount == null) showLoginDialog()
    }

    /**
     * Reuses the open login dialog when there is one. Otherwise it builds one whose title and icon
     * follow the sign-in state. Its positive button signs in or out, and Close stores
     * pref_show_login false, which stops the start-up offer.
     */
    fun showLoginDialog() {
        if (isFinishing || isDestroyed) return
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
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
                    PreferenceManager.getDefaultSharedPreferences(this@Main).edit()
                        .putBoolean("pref_show_login", false).apply()
                    loginDialog?.dismiss()
                    loginDialog = null
                }
            })
            .show()
    }

    /** Starts Google's sign-in, asking for the ID token that the user-data service keys backups by; the result comes to onActivityResult as request 174. */
    private fun refreshProfile() {
        // The ID token is requested with the app's web client ID, and the email is requested as
        // well.
        if (signInOptions == null) {
            signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()
        }
        val client = signInClient ?: GoogleSignIn.getClient(this, signInOptions!!).also { signInClient = it }
        // The result arrives in onActivityResult under code 174.
        startActivityForResult(client.signInIntent, 174)
    }

    /** The sign-out action: Google's client signs out (also of an account kept from an earlier run), and the app forgets the account. */
    private fun refreshBillingState() {
        (signInClient ?: GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN)).signOut()
        // The account is forgotten locally even before Google's sign-out finishes.
        signOutOnUiThread()
    }

    /**
     * Stores the email as user_account, then uploads the local backup and, when that ends, syncs
     * from the cloud without a dialog. If settings are open, their sign-in row switches to
     * sign-out and shows the email.
     */
    private fun handleSignInResult(success: Boolean) {

        try {
            val result: Boolean = success
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("user_account", signedInAccount?.email?:"" ).apply()
            signedInAccount?.let {
                CloudBackup.uploadAllFromLocalBackup(this, it, object : CloudBackup.BooleanCallback {
                    override fun onResult(success: Boolean) {
                        try {
                            applyPremiumState(this@Main, result)
                        } catch (e: Exception) {
                        }
                    }
                })
                if(currentMode == modeSettings){
                    settingsFragment?.view?.let {view ->
                        val signInBtn = view.findViewById<ImageButton>(ViewIds.signInButton)
                        val signInText = view.findViewById<TextView>(ViewIds.signInText)
                        signInBtn.setImageDrawable(getDrawable(R.mipmap.g_sign_out))
                        signInText.text = it.email
                    }
                }
            }
        } catch (e: ApiException) {
            "signInResult:failed code=" + e.statusCode
        }


    }


    /**
     * Forgets the account on the UI thread and blanks user_account. If settings are open, their
     * sign-in row goes back to "disconnected".
     */
    private fun signOutOnUiThread() {


        runOnUiThread {
            signedInAccount = null
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("user_account", "" ).apply()
            if(currentMode == modeSettings){
                settingsFragment?.view?.let {view ->
                    val signInBtn = view.findViewById<ImageButton>(ViewIds.signInButton)
                    val signInText = view.findViewById<TextView>(ViewIds.signInText)
                    signInBtn.setImageDrawable(getDrawable(R.mipmap.g_sign_in))
                    signInText.text = getString(R.string.disconnected)

                }
            }
        }

    }

    /**
     * After a backup, the saved lists and the premium state follow the cloud: silently after a
     * sign-in (b true), with the restoring dialog after the shop's backup button.
     */
    private fun applyPremiumState(main: Main, b: Boolean) {
        main.syncWithCloud(b)
    }

    /**
     * With silent false and no account, the login dialog opens. With silent true and no account,
     * nothing happens. With an account, the restore runs.
     */
    private fun syncWithCloud(silent: Boolean) {
        if (!silent && signedInAccount == null) {
            showLoginDialog()
            return
        }
        if (silent && signedInAccount == null) {
            return
        }
        restoreFromCloud(silent)
    }

    /**
     * A silent sync shows no dialog, because showRestoringDialog returns null for it. The saved
     * lists are reloaded whether or not the restore succeeded.
     */
    private fun restoreFromCloud(closeOnError: Boolean) {
        val pair = showRestoringDialog(0, closeOnError)
        CloudBackup.restore(this, signedInAccount, object : CloudBackup.BooleanCallback {
            override fun onResult(success: Boolean) {
                if (!isFinishing && !isDestroyed) {
                    try {
                        loadSavedData(pair)
                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    /**
     * Returns null and shows nothing when first is true or the activity is finishing. Otherwise it
     * returns the spinning bar and its dialog, which loadSavedData closes.
     */
    private fun showRestoringDialog(restore : Int,first: Boolean): Pair<ProgressBar,Dialog>? {
        if (first) {

            return null
        }
        if (this.isFinishing) return null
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

    /**
     * Closes the shop dialog first; without an account it asks for sign-in, else it backs up and
     * then syncs from the cloud with the restoring dialog.
     */
    private fun onCloudBackupClick( main: Main, v: View) {
        main.loadingDialog2?.dismiss()
        if(main.signedInAccount == null){
            main.showLoginDialog()
            return
        }
        CloudBackup.uploadAllFromLocalBackup(main, main.signedInAccount, object : CloudBackup.BooleanCallback {
            override fun onResult(success: Boolean) {
                applyPremiumState(main, false)
            }
        })
    }

    // Setting a wallpaper as the live wallpaper (GrublWallpaper), in single or double mode (home
    // and lock), the double-mode promo, and My Videos (a gallery video).

    var pendingVideoPath: String? = null
        private set

    /** After an unlock its wallpaper is set; after a gallery pick, the picked video. */
    private fun onSetWallpaperResumed(mode: ResumeMode) {
        resumeMode = ResumeMode.NONE
        if (mode == ResumeMode.SHOW_SET_VIDEO_FROM_GALLERY) requestVideoPermission() else currentCategory?.let { applyWallpaper(it) }
    }

    /**
     * Stores the theme synchronously and then opens the live-wallpaper chooser.
     */
    private fun showDoubleModeDialog(myTheme: String) {
        DialogBuilder(this)
            .setTitle(getString(R.string.double_mode_title))
            .setMessage(getString(R.string.double_mode_msg))
            .setPositiveText(getString(R.string.double_mode_btn_ok))
            .setCancelable(true)
            .setPositiveListener(object : DialogCallback {
                override fun onClick() {
                    this@Main?.let { context ->
                        PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                            .putString("current_theme", myTheme)
                            .commit()
                        showLiveWallpaperChooser()
                    }

                }
            }).show()
    }

    /** Our live wallpaper already shows: confirming stores the theme, which it then draws. */
    private fun showSetVideoPrompt(videoUri: String) {
        // The argument holds a wallpaper's JSON. Its theme_name gives the dialog's title and text.
        val videoName = Gson().fromJson(videoUri, CategoryItem::class.java).theme_name

        dialog?.dismiss()
        if (!isFinishing && !isDestroyed) {
            dialog = DialogBuilder(this)
                .setTitle(videoName)
                .setMessage(getString(R.string.set_prompt, videoName))
                .setNegativeText(getString(R.string.no))
                .setPositiveText(getString(R.string.ok))
                .setCancelable(true)
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        PreferenceManager.getDefaultSharedPreferences(this@Main)
                            .edit()
                            .putString("current_theme", videoUri)
                            .commit()
                        // Only users who still see ads get a paced interstitial after confirming.
                        if (isPremiumChecked() || isAdsReady()) {
                            //nothing
                        } else {
                            showAd(false)
                        }
                    }
                })
                .setOnDismissListener(NoOpAction())
                .show()
        }
    }

    /**
     * The wallpaper reads the picked video whenever it starts, so the app needs the right to read
     * videos. When it is missing, the result arrives with request code 1971; when it is granted,
     * the stored video is applied at once, and nothing happens if no video URI is stored.
     */
    private fun requestVideoPermission(){
            // From API 33 videos are read with READ_MEDIA_VIDEO, and before that with
            // READ_EXTERNAL_STORAGE.
            val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE
            if ((ContextCompat.checkSelfPermission(
                    applicationContext,
                    permission
                ) != PackageManager.PERMISSION_GRANTED)
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(permission),
                    1971
                )
            } else {
                pendingVideoPath?.let {
                    applyWallpaper(
                        it
                    )
                }
            }


    }

    /**
     * The permission asked for in requestVideoPermission. A denial leaves the picked video stored
     * but not set.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The picked video is set once it may be read.
        if (requestCode == 1971 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) pendingVideoPath?.let { applyWallpaper(it) }
    }

    /**
     * Wraps a video Uri in a CategoryItem with fixed placeholder values, so it goes through the
     * same theme path as a catalogue wallpaper.
     */
    private  fun applyWallpaper(videoUri:String){
            val item = CategoryItem(-100, "Video from Gallery", "none", -100, 0L, 4, 4, -1, -1, 0, 0.0,
                0.0, 0.0, videoUri, 0L, 0L, false, false, false)
            applyWallpaper(item)
    }

    /**
     * Stores the wallpaper's JSON as the theme that GrublWallpaper draws. When our live wallpaper
     * is not set yet, the chooser opens for it (in double mode behind its dialog); when it is, the
     * theme dialog (double mode: home or lock) or the set prompt only stores the theme.
     */
    private fun applyWallpaper(item: CategoryItem) {
        // Stores the theme or asks where to put it, depending on pref_mode and on whether this
        // app's live wallpaper is running. In double mode (1) the branch also depends on the lock
        // screen's wallpaper ID. Example: ours running with a lock ID of 3 clears both system
        // wallpapers and shows the double-mode dialog.
        if (!this.isFinishing && !this.isDestroyed){
            // This JSON is the theme string that the live wallpaper reads from current_theme.
            val itemJson = Gson().toJson(item, object : TypeToken<CategoryItem>() {}.type)
            val mode = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_mode", 0)
            val wallpaperManager = WallpaperManager.getInstance(this)
            val lockScreenID = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK)
            val homeScreenID = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            var myTheme: String
            myTheme = itemJson
            var wallpaperInfo: WallpaperInfo?
            try {
                // getWallpaperInfo returns null for a static wallpaper. An exception is treated
                // the same way.
                wallpaperInfo = wallpaperManager.getWallpaperInfo()
            } catch (e: Exception) {
                wallpaperInfo = null
            }

            "mode: " + mode + " packageName equals: " + (if (wallpaperInfo != null) wallpaperInfo.packageName else null).equals(
                packageName
            ) + " lockScreenID: " + lockScreenID + " homeScreenID: " + homeScreenID
            if (mode == 1) {
                // Ours is running and the lock ID is below 1, so the user picks home or lock.
                if (wallpaperInfo != null && wallpaperInfo.packageName == packageName && lockScreenID < 1) {
                    showThemeDialog(myTheme)
                } else if (wallpaperInfo != null && wallpaperInfo.packageName == packageName && lockScreenID > 0) {
                    // The clear runs on a background coroutine while the dialog is already
                    // showing.
                    clearWallpapers(wallpaperManager)
                    showDoubleModeDialog(myTheme)
                } else {
                    // commit stores the theme synchronously, before the dialog opens.
                    PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                        .putString("current_theme", myTheme)
                        .commit()
                    showDoubleModeDialog(myTheme)
                }
            } else {
                // Ours is already set, so confirming only replaces the theme. Otherwise the
                // chooser opens.
                if (wallpaperInfo != null && wallpaperInfo.packageName == packageName) {
                    showSetVideoPrompt(myTheme)
                } else {
                    PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                        .putString("current_theme", myTheme)
                        .commit()
                    showLiveWallpaperChooser()
                }
            }
        }

    }

    /** The system's live-wallpaper chooser, with this app's service (GrublWallpaper) preselected. */
    private fun showLiveWallpaperChooser() {
        // Preselects this package's GrublWallpaper service in the system chooser.
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        intent.putExtra(
            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
            ComponentName(
                packageName,
                packageName + ".GrublWallpaper"
            )
        )
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {

            // Devices without a live-wallpaper chooser get an error toast instead of a crash.
            MyToast().show(
                this,
                "Live wallpapers not supported!",
                MyToast.ToastType.ERROR
            )

        }
    }

    /** Both system wallpapers go (off the main thread), so that ours can take both screens. */
    private fun clearWallpapers(wm: WallpaperManager) {
        // Clearing wallpapers is a blocking call, so it runs on the IO dispatcher. A failure is
        // ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                wm.clear(WallpaperManager.FLAG_SYSTEM)
                wm.clear(WallpaperManager.FLAG_LOCK)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The home button stores current_theme and the lock button current_theme_2. Both are written
     * with commit before any paced ad.
     */
    private fun showThemeDialog(theme: String) {
        if (this.isFinishing || this.isDestroyed) return
        val titleView = DialogBuilder(this).setTitle(getString(R.string.select_screen_title))
        val content = getString(R.string.select_screen_msg, Gson().fromJson(theme, CategoryItem::class.java).theme_name)

        titleView
            .setMessage(content)
            .setNegativeText(getString(R.string.select_screen_btn_lock))
            .setPositiveText(getString(R.string.select_screen_btn_home))
            .setCancelable(true)
            .setPositiveListener(object : DialogCallback {
                override fun onClick() {
                    val main = this@Main
                    PreferenceManager.getDefaultSharedPreferences(main).edit().putString("current_theme", theme).commit()
                    // An ad is requested only when premium hasn't been checked and no ad
                    // is ready.
                    if (!main.isPremiumChecked() && !main.isAdsReady()) main.showAd(false)
                }
            })
            .setNegativeListener(object : DialogCallback {
                override fun onClick() {
                    val main = this@Main
                    PreferenceManager.getDefaultSharedPreferences(main).edit().putString("current_theme_2", theme).commit()
                    if (!main.isPremiumChecked() && !main.isAdsReady()) {
                        main.showAd(false)
                    }
                }
            })
            .show()
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Yes shows the info dialog and turns
     * double mode on (pref_mode 1). Not now stores show_double_mode_info, which
     * checkStartupDialogs reads so the promo is not offered again.
     */
    private fun showDoubleModePromo() {
        if (!isFinishing && !isDestroyed && !isPaused) {
            DialogBuilder(this)
                .setTitle(getText(R.string.double_mode_promo_title).toString())
                .setMessage(getText(R.string.double_mode_promo_desc).toString())
                .setPositiveText(getText(R.string.double_mode_promo_btn_ok).toString())
                .setNegativeText(getString(R.string.not_now))
                .setIcon(R.drawable.double_mode_logo).setCancelable(false)
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        showDoubleModeInfo()
                        PreferenceManager.getDefaultSharedPreferences(this@Main).edit().putInt("pref_mode", 1).apply()
                    }
                }).setNegativeListener(object : DialogCallback {
                    override fun onClick() {
                        PreferenceManager.getDefaultSharedPreferences(this@Main).edit()
                            .putBoolean("show_double_mode_info", true).apply()
                    }
                }).show()
        }
    }

    /**
     * Its OK button stores show_double_mode_info, so the promo will not come back.
     */
    private fun showDoubleModeInfo() {
        if (!isFinishing && !isDestroyed) {
            findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
            DialogBuilder(this)
                .setTitle(getText(R.string.double_mode_promo1_title).toString())
                .setMessage(getText(R.string.double_mode_promo1_desc).toString())
                .setPositiveText(getText(R.string.double_mode_btn_ok).toString())
                .setIcon(R.drawable.double_mode_logo).setCancelable(false)
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        PreferenceManager.getDefaultSharedPreferences(this@Main).edit()
                            .putBoolean("show_double_mode_info", true).apply()
                    }
                }).show()
        }
    }

    // The settings screen, the rate prompt and in-app review, the "Live Wallpaper not working?"
    // clean, push topics and the promo notification's special offer.

    private var settingsFragment: SettingsFragment? = null

    /**
     * Counts rate prompts shown in this run. A non-forced prompt needs it to be 0.
     */
    private var rateCount = 0

    /** The Play review manager; a test hands in the library's FakeReviewManager, as no Play Store runs there. */
    var reviewManager: ReviewManager? = null

    /**
     * One settings fragment is created and reused. Leaving the home screen fades the welcome
     * overlays and makes the top bar opaque.
     */
    private fun openSettings(view: View) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance(this)
        }
        transaction.replace(R.id.main_container, settingsFragment!!)
        transaction.addToBackStackUnderTitle()
        previousMode = currentMode
        if (previousMode == screenMain) {
            fadeWelcome(true)
        }
        // Mode 3 does not trigger a paced ad.
        setCurrentMode(screenSettings)
        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.settings)
        transaction.commit()
    }

    /** The settings' sign-in row: the sign-in (or sign-out) dialog. */
    override fun onSignInClicked() = showLoginDialog()

    /**
     * Subscribes to or unsubscribes from the push topic to match the switch.
     */
    override fun onTopicChanged(topic: String, subscribed: Boolean) {
        if (subscribed) subscribeToTopic(topic) else unsubscribeFromTopic(topic)
    }

    /** Leaving the settings may bring the rate prompt, at most once a day. */
    override fun onDismissRequested() {
        showRateDialog(false, false, false, null)
    }

    /**
     * Only logs the result. The switch is not reverted on failure.
     */
    private fun subscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task -> Log.d("Main", "subscribed to topic: $topic ${task.isSuccessful}") }
            .addOnFailureListener { e -> Log.w("Main", "subscribe ${topic}failed: ${e.message}") }
    }

    /**
     * A failure is logged and also shown as a toast.
     */
    private fun unsubscribeFromTopic(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task -> Log.d("Main", "unsubscribed from topic: $topic ${task.isSuccessful}") }
            .addOnFailureListener { e -> Log.w("Main", "unsubscribe ${topic}failed: ${e.message}") }
            .addOnFailureListener { e -> onDevsUnsubscribeFailed(e) }
    }

    /** The testers' topic (devs, the one the settings offer) could not be left. */
    private fun onDevsUnsubscribeFailed(e: Exception) {
        MyToast().show(this, "unsubscribing from topic devs failed: ${e.message}", MyToast.ToastType.ERROR)
    }

    /**
     * The dialog cannot be cancelled, and its only button runs the cache clean.
     */
    private fun showCleanDialog() {
        if (!isFinishing && !isDestroyed) {
            findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
            DialogBuilder(this).setTitle(getString(R.string.clean_title)).setMessage(getString(R.string.clean_msg)).setPositiveText(getString(R.string.clean_btn)).setCancelable(false).setPositiveListener(object : DialogCallback {
                override fun onClick() {
                    refreshLayout()
                } }).show()

        }
    }

    private fun refreshLayout() = clearOldCache()

    /**
     * The spinner shows during the clean. The callback may come off the main thread, so the screen
     * work is moved to the UI thread.
     */
    private fun clearOldCache() {
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.VISIBLE
        ClearOldCache().clear(this, object : ClearCallback {
            override fun onCleared() {
                runOnUiThread {
                    findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
                    refreshContent(false)
                }
            }
        })
    }

    /** After the clean the home screen comes back, its featured row fetched again. */
    private fun refreshContent(b: Boolean) {
        // The home screen is shown again, which also requests the featured row again.
        showMainScreen(true)
    }

    /** Puts the screen on the back stack under the title shown before it, which Back restores. */
    private fun FragmentTransaction.addToBackStackUnderTitle() =
        addToBackStack(findViewById<TextView>(ViewIds.toolbarTitle).text.toString())

    /** Back returns to the screen before, its title restored; on the home screen it goes out through the rate prompt. */
    override fun onBackPressed() {
        // With an empty back stack, Back goes to the rate prompt, which may close the app.
        // Otherwise the title saved with the top entry (the one shown before it) is restored, the
        // bar is made opaque again and the entry is popped.
        val fm = supportFragmentManager
        if (fm.backStackEntryCount == 0) return showRateDialog(false, true, false, null)
        fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name?.let { findViewById<TextView>(ViewIds.toolbarTitle).text = it }
        animateHeader(true)
        fm.popBackStack()
    }

    /**
     * shown forces the prompt. firstRun means the user is leaving, so the app closes instead when
     * no prompt is due. customTitle keeps titleText. Otherwise the prompt needs show_rate, a day
     * since last_rate_shown and no earlier prompt in this run.
     */
    private fun showRateDialog(shown: Boolean, firstRun: Boolean, customTitle: Boolean, titleText: String?) {
        if (this.isFinishing || this.isDestroyed) return
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var lastShown = prefs.getLong("last_rate_shown", 0L)
        val now = System.currentTimeMillis()
        // The first time ever, the clock starts now and the prompt waits a day. A Back press that
        // brought the user here closes the app.
        if (lastShown == 0L) {
            prefs.edit().putLong("last_rate_shown", now).apply()
            lastShown = now
            if (firstRun) {
                // The back stack is empty, so the base handler closes the activity.
                super.onBackPressed()
                return
            }
        }
        var titleVal = titleText
        if (!customTitle) {
            titleVal = getString(R.string.rate_title)
        }
        // The dialog shows at most once a day (1000 * 60 * 60 * 24 = 86,400,000 ms), only while
        // show_rate is true and rateCount is 0 (once a run). Passing shown forces it regardless.
        val shouldShow = (prefs.getBoolean("show_rate", true) &&
                (now - lastShown > (1000L * 60L * 60L * 24L)) &&
                rateCount == 0) || shown
        if (shouldShow) {
            // Counting the prompt blocks any further non-forced prompt in this run.
            rateCount++
            val db = DialogBuilder(this)
            db.setTitle(titleVal)
                .setMessage(getString(R.string.rate_desc))
                .setNegativeText(getString(R.string.rate_btn_later))
                .setPositiveText("⭐⭐⭐⭐⭐")
                .setCancelable(true)
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        try {
                            // If the review request throws on a first run, the screen is closed
                            // instead.
                            requestReview(false, firstRun)
                        } catch (e: Exception) {
                            if (firstRun) closeActivity()
                        }
                    }
                })
                .setNegativeListener(RateShownAction(prefs, now, firstRun, this))
                .show()
        } else if (firstRun) {
            // No prompt is due, so Back proceeds and closes the activity.
            super.onBackPressed()
        }
    }

    /** "Later": the prompt waits another day from now; on the way out (first run) the screen closes. */
    class RateShownAction(private val prefs: SharedPreferences, private val now: Long, private val firstRun: Boolean, private val main: Main) : DialogCallback {
        /**
         * Restarts the one-day wait from the time the prompt opened.
         */
        override fun onClick() {
            prefs.edit().putLong("last_rate_shown", now).apply()
            if (firstRun) main.closeActivity()
        }
    }

    /**
     * The review flow is launched only when the request task succeeds. On failure nothing happens,
     * not even the exit. rewardFlag records the rate marker, and exitAfter closes the app once the
     * flow ends.
     */
    private fun requestReview(rewardFlag: Boolean, exitAfter: Boolean) {
        val manager = reviewManager ?: ReviewManagerFactory.create(applicationContext)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val flow = manager.launchReviewFlow(this, task.result)
                flow.addOnCompleteListener { flowTask -> onRateTaskComplete(rewardFlag, this, exitAfter, flowTask) }
            }
        }
    }

    /**
     * Runs when the review flow ends, whether or not a review was left. It may grant the rate
     * token, and it may close the app.
     */
    private fun onRateTaskComplete(isNeedRate: Boolean, main: Main, closeOnComplete: Boolean, task: Task<Void>) {
        if(isNeedRate){
            main.savePurchase("rate", true)
        }
        // show_rate goes false, so the non-forced prompt never appears again.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("show_rate", false).apply()
        if(closeOnComplete) {
            main?.closeActivity()
        }
    }

    private fun closeActivity() = finish()

    /** The promo notification's tap (a start or a new intent) opens its special offer. */
    override fun onStart() {
        // Checked on every start, because the notification can open the activity fresh.
        super.onStart()
        readSpecialOffer(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readSpecialOffer(intent)
    }

    /** The offer shows once the store's products are known: now, or when queryInAppPurchases ends. */
    private fun readSpecialOffer(intent: Intent?) {
        if (intent == null || !intent.getBooleanExtra("special_offer", false)) return
        // Removing the flag stops the offer from showing again on the next onStart with the same
        // intent.
        intent.removeExtra("special_offer")
        specialOfferSku = intent.getStringExtra("sku")
        // With no products loaded yet, the offer shows when queryInAppPurchases finds
        // isRewardGranted true.
        if (skuDetailsList2.isNotEmpty()) showSpecialOffer()
    }

    override fun onStop() {
        super.onStop()

        // The notification schedule is renewed each time the activity leaves the screen.
        val notificationScheduler = NotificationScheduler()
        notificationScheduler.schedule(this)
    }
}
