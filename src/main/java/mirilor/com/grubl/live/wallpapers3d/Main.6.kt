package mirilor.com.grubl.live.wallpapers3d

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Dialog
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsResponseListener
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.RemoteSettings
import mirilor.com.grubl.live.wallpapers3d.custom.ToastHelper
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ClearCacheCallback
import mirilor.com.grubl.live.wallpapers3d.data.ClearOldCache
import mirilor.com.grubl.live.wallpapers3d.data.CloudBackup
import mirilor.com.grubl.live.wallpapers3d.data.MyPurchase
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.WallpaperPrevFragment
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones
import settings.SettingsFragment
import settings.SettingsListener

class Main : AppCompatActivity(), ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener, Categories.Listener, InCategoryFragment.Listener,
    WallpaperPrevFragment.Listener, Categories.ActionListener, Categories.StateListener,
    SkuDetailsResponseListener, PurchasesUpdatedListener, WelcomeFragment.Listener, Ringtones.Listener,
    SetupListener, SettingsListener {

    private var adIndex: Int = 0

    private var retryCount: Int = 0

    private var selectedPosition: Int = 0

    private var billingReady: Boolean = false

    private var actionCount: Int = 0

    private var currentScreen: Int = 0

    private var previousScreen: Int = 0

    private var loadingDialog: Dialog? = null

    private var adsRemoved: Boolean = false

    private var isPremium: Boolean = false

    private var settingsFragment: SettingsFragment? = null

    private var setupFragment: SetupFragment? = null

    private lateinit var billingClient: BillingClient

    private var remoteConfig: com.google.firebase.remoteconfig.a_2? = null

    private lateinit var mDrawerLayout: DrawerLayout

    private var adsEnabled: Boolean = false

    private var signedInAccount: GoogleSignInAccount? = null

    private var adRetryDelaySeconds: Long = 5L

    private var adFrequency: Int = 5

    /**
     * Native ads kept for display, added one at a time by loadNativeAds and disposed when a reset
     * round starts.
     */
    private val nativeAds: MutableList<NativeAd> = ArrayList()

    private val screenSetup: Int

    private val screenWelcome: Int

    private val screenCategories: Int

    private val screenMain: Int

    private val screenSettings: Int

    private lateinit var purchases: MutableList<Pair<String, MyPurchase>>

    private lateinit var myWallpapers: MutableList<Pair<String, CategoryItem>>

    private var isPaused: Boolean = false

    private fun onPremiumClick(view: View) {
        // Taps are ignored while a purchase is running, so a second flow is not started.
        if (isPurchaseInProgress()) {
            return
        }
        // Cached SKU details let the shop open at once. Otherwise a loading state is shown and
        // billing is reconnected.
        if (!getSkuDetails().isNullOrEmpty()) {
            showShopDialog()
        } else {
            setBillingLoading(true)
            // An already connected client is ended first, since setupBilling builds a new
            // BillingClient and replaces the field.
            if (isBillingClientReady()) {
                billingClient.endConnection()
                setupBilling()
            } else {
                setupBilling()
            }
        }
    }

    private fun onAdsConfigured(introShown: Boolean, ad: r4.a_2, showMain: Boolean) {
        setIntroShown(introShown)
        loadAds()
        setNextAd(ad)
        showMainScreen(showMain)
    }

    private fun setupBilling() {
        billingReady = true
        billingClient = BillingClient.newBuilder(this).setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingRes: BillingResult) {
                // 0 is BillingClient.BillingResponseCode.OK. Any other code is handled as billing
                // being unavailable.
                if (billingRes.responseCode == 0) {
                    onBillingConnected()
                } else {
                    onBillingUnavailable()
                    // With billing down, purchases are reloaded from stored preferences with no
                    // new wallpaper to add.
                    loadPurchases(null)
                    setBillingConnected(false)
                    setShouldRefresh(false)
                }
            }

            override fun onBillingServiceDisconnected() {
                setBillingConnected(false)
            }
        })
    }

    private fun onWelcomeBackClick(view: View) {
        showWelcome(false)
    }

    private fun clearOldCache() {
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.VISIBLE
        ClearOldCache().clear(this, object : ClearCacheCallback {
            override fun onCleared() {
                // onCleared is not assumed to run on the main thread, so the view changes are
                // posted to it.
                runOnUiThread {
                    findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
                    refreshContent(false)
                }
            }
        })
    }

    private fun showDoubleModePromo() {
        // A dialog shown from a finishing, destroyed or paused activity may fail or go unseen, so
        // the promo is skipped in those states.
        if (!isFinishing && !isDestroyed && !isPaused) {
            DialogBuilder(this)
                .setTitle(getText(R.string.double_mode_promo_title).toString())
                .setMessage(getText(R.string.double_mode_promo_desc).toString())
                .setPositiveText(getText(R.string.double_mode_promo_btn_ok).toString())
                .setNegativeText(getString(R.string.not_now))
                .setIcon(R.drawable.double_mode_logo).setCancelable(false)
                .setOnPositive(object : DialogCallback {
                    override fun onClick() {
                        showDoubleModeInfo()
                        PreferenceManager.getDefaultSharedPreferences(this@Main).edit().putInt("pref_mode", 1).apply()
                    }
                }).setOnNegative(object : DialogCallback {
                    override fun onClick() {
                        // Declining marks the info as handled here. Accepting reaches the same
                        // flag once the info dialog's button is pressed.
                        PreferenceManager.getDefaultSharedPreferences(this@Main).edit()
                            .putBoolean("show_double_mode_info", true).apply()
                    }
                }).show()
        }
    }

    private fun openSettings(view: View) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // The settings fragment is created once and reused on later opens.
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance(this)
        }
        transaction.replace(R.id.main_container, settingsFragment!!)
        // Remembers which screen settings was opened from. Leaving the main screen also fades the
        // welcome layer out.
        previousScreen = currentScreen
        if (previousScreen == screenMain) {
            fadeWelcome(true)
        }
        setCurrentScreen(screenSettings)
        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.settings)
        transaction.commit()
    }

    private fun subscribeToTopic(topic: String) {
        // The result is only logged. A failed subscription is not retried here.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task -> Log.d("Main", "subscribed to topic: $topic ${task.isSuccessful}") }
            .addOnFailureListener { e -> Log.w("Main", "subscribe ${topic}failed: ${e.message}") }
    }

    private fun showDoubleModeInfo() {
        if (!isFinishing && !isDestroyed) {
            findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
            DialogBuilder(this)
                .setTitle(getText(R.string.double_mode_promo1_title).toString())
                .setMessage(getText(R.string.double_mode_promo1_desc).toString())
                .setPositiveText(getText(R.string.double_mode_btn_ok).toString())
                .setIcon(R.drawable.double_mode_logo).setCancelable(false)
                .setOnPositive(object : DialogCallback {
                    override fun onClick() {
                        PreferenceManager.getDefaultSharedPreferences(this@Main).edit()
                            .putBoolean("show_double_mode_info", true).apply()
                    }
                }).show()
        }
    }

    private fun loadNativeAds(reset: Boolean) {
        // A reset drops the native ads already held and starts a new round of requests from a
        // count of 0.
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
                // Skips an ad that is already held, so the list never holds it twice.
                if (!nativeAds.contains(nativeAd)) {
                    nativeAds.add(nativeAd)
                }
                // Each success or failure starts the next request from its callback, so requests
                // run one after another rather than in parallel.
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

    // -2 hides the panel, -1 shows a running download, 0 a finished one, anything else a failure
    private fun showDownloadStatus(status: Int, name: String?) {
        when (status) {
            -2 -> {
                findViewById<LinearLayout>(ViewIds.downloadPanel).alpha = 0.0f
            }
            -1 -> {
                val panelId = ViewIds.downloadPanel
                findViewById<LinearLayout>(panelId).alpha = 1.0f
                findViewById<TextView>(ViewIds.downloadStatus).text = getString(R.string.downloading)
                findViewById<TextView>(ViewIds.downloadName).text = name
                // Pulses between full and 20% opacity, each half-cycle taking 400 ms. It keeps
                // reversing until a later status cancels it.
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
                // Fades in over 400 ms, holds for 1000 ms, then fades out over 400 ms, about 1.8 s
                // in all.
                findViewById<LinearLayout>(panelId).animate().alpha(1.0f).setDuration(400L)
                    .withEndAction {
                        findViewById<LinearLayout>(ViewIds.downloadPanel).animate().alpha(0.0f).setDuration(400L)
                            .setStartDelay(1000L).start()
                    }.start()
            }
            else -> {
                findViewById<TextView>(ViewIds.downloadStatus).text = getString(R.string.downloading_failed)
                val panelId = ViewIds.downloadPanel
                // Stops the endless pulse started for status -1. Otherwise the panel keeps
                // blinking under the fade.
                findViewById<LinearLayout>(panelId).animation?.cancel()
                findViewById<TextView>(ViewIds.downloadName).text = name
                // Same timing as a finished download: 400 ms in, 1000 ms hold, 400 ms out.
                findViewById<LinearLayout>(panelId).animate().alpha(1.0f).setDuration(400L)
                    .withEndAction {
                        findViewById<LinearLayout>(ViewIds.downloadPanel).animate().alpha(0.0f).setDuration(400L)
                            .setStartDelay(1000L).start()
                    }.start()
            }
        }
    }

    private fun loadAds() {
        if (!isPremium && !adsRemoved) {
            // Ads load only for users who are neither premium nor ad-free. The native round starts
            // over with old ads disposed and the retry count at 0.
            adIndex = 0
            loadInterstitialAd()
            loadRewardedAd()
            loadNativeAds(true)
        }
    }

    private fun showSetup(z1: Boolean) {
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(ViewIds.topBar)?.visibility = View.INVISIBLE
        // The drawer is closed and locked so it cannot be swiped open during setup. The top bar
        // and dim overlay are hidden for the same screen.
        mDrawerLayout.closeDrawer(Gravity.START)
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<FrameLayout>(ViewIds.dimOverlay)?.visibility = View.GONE
        val transaction = supportFragmentManager.beginTransaction()
        // Unlike settings, a fresh setup fragment is built on every call.
        setupFragment = SetupFragment.newInstance(this, z1)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.main_container, setupFragment!!)
        setCurrentScreen(screenSetup)
        transaction.commit()
    }

    private fun unsubscribeFromTopic(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task -> Log.d("Main", "unsubscribed from topic: $topic ${task.isSuccessful}") }
            .addOnFailureListener { e -> Log.w("Main", "unsubscribe ${topic}failed: ${e.message}") }
    }

    private fun showWelcome(z1: Boolean) {
        findViewById<SpinKitView>(ViewIds.loadingSpinner).visibility = View.INVISIBLE
        mDrawerLayout.closeDrawer(Gravity.START)
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<RelativeLayout>(ViewIds.topBar)?.visibility = View.INVISIBLE
        findViewById<FrameLayout>(ViewIds.dimOverlay)?.visibility = View.GONE
        findViewById<FrameLayout>(ViewIds.welcomeFrame)?.let {
            it.alpha = 1.0f
            it.visibility = View.VISIBLE
        }
        findViewById<ImageView>(ViewIds.welcomeImage)?.let {
            it.alpha = 1.0f
            it.visibility = View.VISIBLE
            it.setImageDrawable(getDrawable(R.mipmap.welcome_back))
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.main_container, WelcomeFragment.newInstance(z1, this))
        setCurrentScreen(screenWelcome)
        transaction.commit()
        // Written after the commit is queued. apply() saves asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_welcome", false).apply()
    }

    private fun fadeWelcome(fIn: Boolean) {
        // With fIn true, the welcome image, frame and dim overlay fade to 0, and the top bar
        // background goes from alpha 100 to 255 (of 255). With false it reverses, and the overlay
        // ends at 0.4. All of these run for 400 ms.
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

    private fun syncWithCloud(silent: Boolean) {
        // Without an account, a user-started sync asks for sign-in, while a silent one returns
        // quietly.
        if (!silent && signedInAccount == null) {
            showSignInDialog()
            return
        }
        if (silent && signedInAccount == null) {
            return
        }
        restoreFromCloud(silent)
    }

    private fun fetchRemoteConfig() {
        remoteConfig?.let { config ->
            config.h().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    RemoteSettings().applyFetched()
                } else {
                    try {
                        FirebaseCrashlytics.getInstance().log("fetchRemoteConfig failed:  ${task.exception?.message}")
                        // task.exception may be null. The !! then throws, and the catch below
                        // absorbs that along with any reporting error.
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        FirebaseCrashlytics.getInstance().sendUnsentReports()
                    } catch (e: Exception) {
                        // Reporting is best effort; defaults are applied below either way
                    }
                    RemoteSettings().applyDefaults()
                }
                // Runs after either branch, so it sees fetched values on success and defaults on
                // failure.
                applyRemoteConfig()
            }
            config.j(3600L).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    config.h()
                }
            }.addOnFailureListener { e -> Log.w("Main", "remote config fetch failed", e) }
        }
    }

    private fun loadSavedData(pair: Pair<ProgressBar, Dialog>?) {
        val savedItems = PreferenceManager.getDefaultSharedPreferences(this).getString("My Wallpapers", "")
        val itemsString = savedItems ?: ""
        myWallpapers = Gson().fromJson(itemsString, object : TypeToken<MutableList<Pair<String, CategoryItem>>>() {}.type)
        val savedPurchases = PreferenceManager.getDefaultSharedPreferences(this).getString("purchases", "")
        // Purchases are stored encoded and pass through CloudBackup.decode before parsing. The
        // wallpaper list is read as plain JSON.
        val purchasesString = if (savedPurchases != null) CloudBackup.decode(savedPurchases) else ""
        purchases = Gson().fromJson(purchasesString, object : TypeToken<MutableList<Pair<String, MyPurchase>>>() {}.type)
        applyPurchases(purchases)
        // The dialog is dismissed only after both lists are read and purchases applied.
        if (pair != null) {
            pair.second.dismiss()
        }
    }

    private fun onDevsUnsubscribeFailed(e: Exception) {
        ToastHelper().show(this, "unsubscribed from topic: devs ${e.message}")
    }

    private fun loadPurchases(item: CategoryItem?) {
        val accountId: String? = signedInAccount?.G()
        var pair: Pair<String, CategoryItem>? = null
        if (item != null) {
            // Without a signed-in account the wallpaper is keyed by an empty account id, the same
            // key that older purchases get below.
            pair = Pair(accountId ?: "", item)
        }
        val string = PreferenceManager.getDefaultSharedPreferences(this).getString("purchases", "")!!
        // With nothing stored, purchases is left as it is and only the wallpaper is added.
        if (string == "") {
            addToMyWallpapers(pair)
        } else {
            val sPur = CloudBackup.decode(string)
            var list: MutableList<Pair<String, MyPurchase>>
            try {
                list = Gson().fromJson(sPur, object : TypeToken<MutableList<Pair<String, MyPurchase>>>() {}.type)
                for (entry in list) {
                    // Gson fills Pair fields reflectively and ignores Kotlin nullability, so data
                    // saved in the older plain-purchase layout can parse as pairs holding nulls. A
                    // null here sends parsing to the fallback below.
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
                        // Purchases in the older layout carry no account id, so each one is paired
                        // with an empty id.
                        list.add(Pair("", purchase))
                    }
                } catch (e2: Exception) {
                    // Unreadable data leaves the list empty
                }
            }
            purchases = list
            addToMyWallpapers(pair)
        }
    }
}
