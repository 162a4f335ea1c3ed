package mirilor.com.grubl.live.wallpapers3d

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.SkuDetails
import com.facebook.d_2
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import g9.j_2
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.MenuExpandableAdapter
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.FirebasePending
import mirilor.com.grubl.live.wallpapers3d.data.MenuModel
import mirilor.com.grubl.live.wallpapers3d.data.MyPurchase
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos.DepthPhotosList
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.WallpaperPrevFragment
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones
import r1.f_2

/**
 * Hosts the side menu, the category fragments, the ad loading and the purchase popups, and
 * implements their listener interfaces itself.
 */
class Main : AppCompatActivity(), ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener, Categories.Host,
    InCategoryFragment.Listener, WallpaperPrevFragment.Listener,
    Categories.ItemListener,
    Categories.ActionListener, f_2, r1.g_2, ActionPanel.Listener, Ringtones.Listener,
    MainCallbacks, g9.a_2 {

    var adRetryDelaySeconds = 5L

    var adsPerToken = 5L

    private var adLoadTimeoutMs = 30_000L

    private var settingsFragment: j_2? = null

    private val nativeAds: MutableList<com.google.android.gms.ads.nativead.a_2> = ArrayList()

    var adFrequency = 5

    var adRowInterval = 2

    private var mPageCount: Int = 2

    private var mMenuAdapter: MenuExpandableAdapter? = null
    private var mMenuModels: HashMap<MenuModel, List<MenuModel>>? = null
    private var mHeaders: ArrayList<MenuModel>? = null

    /*
     * Shows a dialog for the current category; confirming it unlocks and applies the wallpaper.
     */
    private fun showCategoryDialog(title: String?, message: String?, buttonLabel: String?) {
        // Showing a dialog from an activity that is finishing can throw a window token error, so
        // the dialog is skipped instead.
        if (isFinishing) return
        DialogBuilder(this)
                .setTheme(currentCategory?.theme_name)
                .setTitle(title)
                .setMessage(message!!)
                .setButton(buttonLabel!!)
                .setCancelable(true)
                .setPositive(object : DialogCallback() {
                    override fun onAction() {
                        // Only an item with at least one token marks the category as premium; a
                        // zero-token item is still added and its ads still start.
                        if (currentItem != null && currentItem!!.tokens > 0) {
                        updateCategory(this@Main, "premium", true)
                        }
                        addMyWallpaper(this@Main, currentItem)
                        // currentItem and its theme_name must be non-null by now. The last flag is
                        // true only when the saved wallpapers outnumber the token price, e.g. 4
                        // saved against a price of 3.
                        AdManager().start(this@Main, currentItem?.theme_name!!, isAdsReady, (getCategoryPairs(this@Main).size > getTokenPrice(this@Main)))
                    }
                }).setNegative(NoOpActionD())
                .show()
    }

    /**
     * Used as the negative button, so cancelling only closes the dialog and unlocks nothing.
     */
    class NoOpActionD : DialogCallback() {
        override fun onAction() { }
    }

    /**
     * The pro popup is dismissed first, then the chosen SKU goes to the purchase flow.
     */
    private fun onSkuPurchaseConfirm(main: Main, details: SkuDetails, view: View) {
        main.proPopup?.dismiss()
        main.launchPurchaseFlow(details)
    }

    fun getCategoryPairs(main: Main): List<Pair<String, CategoryItem>> {
        return main.myWallpapers
    }

    fun getInCategoryFragment(main: Main): InCategoryFragment? {
        return main.inCategoryFragment
    }

    /**
     * Premium or ads-removed users never request an interstitial.
     */
    private fun loadInterstitialAd() {
        if ((adsRemoved || this.isPremium)) {
            return
        }
        val req = AdRequest.Builder().build()
        r4.a_2.b(this, Utilities.Common.adMobInterstitial, req, object : r4.b_2() {
            // A failed load stores null, so no earlier interstitial stays stored.
            override fun a(loadAdError: LoadAdError) { setInterstitialAd(this@Main, null) }
            override fun b(ad: r4.a_2) { setInterstitialAd(this@Main, ad) }
        })
    }

    private fun onSkuPurchaseDialogClick(main: Main, details: SkuDetails, view: View) {
        main.proPopup?.dismiss()
        main.launchPurchaseFlow(details)
    }

    fun getSelectedPosition(main: Main): Int {
        return main.selectedPosition
    }

    private fun initMenu() {
        // Resets every index to its default before the optional shift below, so calling initMenu
        // again cannot shift the indices twice.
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

        // Either flag set hides the Stop Ads row, and the indices then keep their defaults.
        val unlockAll = x0.b_2.a(this).getBoolean("unlock_all", false)
        val adsFree = x0.b_2.a(this).getBoolean("user_is_ads_free", false)
        mHeaders?.let { headers ->
            if (!unlockAll && !adsFree) {
                headers.add(MenuModel(true, false, "Stop Ads!", getString(R.string.stop_ads)))
                // the extra first row moves every following group down by one
                expandedSections[0] = expandedSections[0] + 1
                expandedSections[1] = expandedSections[1] + 1
                expandedSections[2] = expandedSections[2] + 1
                expandedSections[3] = expandedSections[3] + 1
                // Stop Ads itself takes group 0, so the first group index stays 0 after the shift.
                firstGroupIndex = 0
                colorSectionId += 1
                categorySectionId += 1
                positiveAdIndex += 1
                instructionsGroupIndex += 1
                idRingTones += 1
                lastAdIndex += 1
            }

            // This order must match the index fields. Without Stop Ads, Select by Color is group 4
            // and Categories is group 5. With it, they are 5 and 6.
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
                // The map is keyed by the header object found through colorSectionId, so a shifted
                // index that is not updated would attach the colors to the wrong header.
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

                // Only the color and category headers get child lists; every other header has no
                // entry in the map.
                groups[headers[categorySectionId]] = categories

                mMenuAdapter = MenuExpandableAdapter.create(this, headers, groups)
                findViewById<ExpandableListView>(ViewIds.menuList).setAdapter(mMenuAdapter)
                findViewById<ExpandableListView>(ViewIds.menuList).setScrollY(0)
                findViewById<ExpandableListView>(ViewIds.menuList).setOnChildClickListener(this)
                findViewById<ExpandableListView>(ViewIds.menuList).setOnGroupClickListener(this)
            }
        }
    }

    private fun onDialogDismiss(main: Main, view: View) {
        main.proPopup?.dismiss()
    }

    fun isFreeMode(main: Main): Boolean {
        return main.adLoading
    }

    private var rewardedAdRequested: Boolean = false
    private fun loadRewardedAd() {
        if (adsRemoved || this.isPremium) {
            return
        }
        // Once the flag is set, later calls return here without starting another request.
        if (rewardedAdRequested) {
            return
        }
        // The flag is set before the request starts, so a second call made while the load is still
        // running is ignored.
        rewardedAdRequested = true

        val adRequest = AdRequest.Builder().build()

        x4.b_2.b(this, Utilities.Common.adMobRewarded, adRequest,
                object : x4.c_2() {
                    // A failed load leaves the reward pending and clears the token ad flag; a
                    // successful load clears both.
                    override fun a(loadAdError: LoadAdError) {
                        setRewardedAd(this@Main, null)
                        setRewardPending(this@Main, true)
                        setTokenAdPending(this@Main, false)
                    }
                    override fun b(rewardedAd: x4.b_2) {
                        setRewardedAd(this@Main, rewardedAd)
                        setRewardPending(this@Main, false)
                        setTokenAdPending(this@Main, false)
                    }
                })
    }

    enum class ResumeMode {
        NONE, ADS_MODE_ADS_FOR_TOKEN, NEXT_AD_IS_FOR_RINGTONE, SHOW_PROMPT_NEXT_AD, GIVE_TOKEN_FROM_ADS, SHOW_SET_VIDEO_FROM_GALLERY, SHOW_SET_WALLPAPER, USER_BOUGHT_PREMIUM, SHOW_THANKS_FOR_PURCHASE, PURCHASE, SHOW_FB, SHOW_LOGIN, SUBS_LINK, RESTORE
    }

    private var adLoading: Boolean = false
    private var interstitialAd: r4.a_2? = null
    var rewardedAd: x4.b_2? = null
    private var selectedSku: SkuDetails? = null
    private var active = false
    private var adNeeded: Boolean = false
    private var tokenAdPending = false
    var categories: Categories = Categories.newInstance(1)
    private var billingReady = false
    var mSkuDetailsLst: List<SkuDetails> = ArrayList()
    var myWallpapers: List<Pair<String, CategoryItem>> = ArrayList()
    var incomingVideoUrl: String = ""

    var currentTheme: String = ""
    private var interstitialAd2: r4.a_2? = null
    var currentCategory: CategoryItem? = null
    private var adManager: MainAdsManager? = null
    private var dialog: Dialog? = null
    private var loadingDialog: Dialog? = null
    private var messageDialog: Dialog? = null
    private var noticeDialog: Dialog? = null
    private var promptDialog: Dialog? = null
    private var infoDialog: Dialog? = null
    var selectedPosition: Int = 0
    private var pendingAdCount: Int = 0
    private var mAdCount: Int = 0
    var earnedTokens: Int = 0
    private var pendingAdIndex = 0
    var pendingAdVideo: Int = 0
    var isShowingAdsFor: Int = 0
    private var fbPostBonus: Int = 0
    /**
     * These defaults describe the menu without the Stop Ads row. initMenu adds one to each when
     * that row is present, except the trailing -1, which is never shifted.
     */
    var expandedSections = arrayListOf(0, 1, 2, 3, -1)
    var firstGroupIndex = 0
    var colorSectionId = 4
    var categorySectionId = 5
    var positiveAdIndex = 6
    var instructionsGroupIndex = 7
    var idRingTones = 8
    var lastAdIndex = 9
    var isPremium: Boolean = false
    private var paused: Boolean = true
    var adsRemoved: Boolean = false
    private var resumeMode: ResumeMode = ResumeMode.NONE
    private var callbackManager: d_2? = null
    private var pendingIntent: Intent? = null
    private var isSyncing: Boolean = false
    var skuDetailsList: List<SkuDetails> = ArrayList()
    private var isFirstLaunch: Boolean = true
    var firebasePending: FirebasePending? = null
    private var adsEnabled: Boolean = false
    private var signInOptions: GoogleSignInOptions? = null

    var signInClient: com.google.android.gms.auth.api.signin.b_2? = null
    var signedInAccount: GoogleSignInAccount? = null
    var billingClient: com.android.billingclient.api.a_2? = null
    var interstitialLoaded: Boolean = false
    var purchases: List<Pair<String, MyPurchase>> = ArrayList()
    var remoteConfig: com.google.firebase.remoteconfig.a_2? = null
    var drawerLayout: DrawerLayout? = null
    private var nextAd: r4.a_2? = null
    private var depthPhotosList: DepthPhotosList? = null
    private var inCategoryFragment: InCategoryFragment? = null
    private var previewFragment: WallpaperPrevFragment? = null
    private var ringtones: Ringtones? = null
    private val modeMain = -2
    private val modeSearch = -1
    private val colorAnim = 1
    private val categoryAnim = 2
    private val modeSettings = 3
    private val depthPhotosPos = 4
    private val modeExtra = 5

}
