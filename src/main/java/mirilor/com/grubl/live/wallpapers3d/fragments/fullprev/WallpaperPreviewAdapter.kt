package mirilor.com.grubl.live.wallpapers3d.fragments.fullprev

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.telriro.premiumhelper.PremiumHelper

import F6.a_2

import glpreview.GLPreviewView

import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ItemSettings
import mirilor.com.grubl.live.wallpapers3d.data.ThemeHandlerSin
import mirilor.com.grubl.live.wallpapers3d.utils.PremiumManager
import mirilor.com.grubl.live.wallpapers3d.utils.RewardAdManager
import mirilor.com.grubl.live.wallpapers3d.utils.RewardDialog

import java.util.Locale

class WallpaperPreviewAdapter(
    @SuppressLint(
        "StaticFieldLeak"
    ) private val activity: Activity,
    private val category: String,
    private val items: List<CategoryItem>,
    private val themeItemPairs: List<Pair<String, CategoryItem>>?,
    private val serverUrl: String,
    private val clickListener: WallpaperPrevFragment.PreviewClickListener?,
    private val overlayViews: List<View>?,
    private val scrollStateCallback : (Boolean) ->Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), ThemeHandlerSin.ThemeListener {
    private var listener: ItemEventListener? = null
    private var itemViewType = 0
    private val bannerViewType = 1
    private val savedItems: MutableList<CategoryItem> = ArrayList()
    private val rewardDialog: RewardDialog = RewardDialog(activity)

    init {
        // This runs during construction, so savedItems must be declared above it.
        loadMyWallpapers()
    }

    private var selectedPosition = 0
    private val themeHandler = ThemeHandlerSin()

    init {
        themeHandler.setThemeListener(this)
    }

    private var loadTimestamp = 0L

    // Settings items
    var animStrength: Int = 50
        private set
    var parallaxStrength: Int = 100
        private set

    var animType: Int = R.id.anim_none
        private set
    var parallaxEffect: Int = R.id.none
        private set

    // Stored preferences replace the defaults above
    init {
        loadPreferences()
    }

    private val itemClickHandler = View.OnClickListener { view ->
        val item = view.getTag(R.id.view_custom_item) as CategoryItem
        clickListener?.onItemSelected(item)
    }

    fun setItemEventListener(listener: ItemEventListener) {
        this.listener = listener
    }

    private fun saveItemSettings(itemSettings: ItemSettings) {
        val gson = Gson()
        val json = gson.toJson(
            itemSettings,
            object : a_2<ItemSettings>() {
            }.d()
        )
        // Stored under the same "<id>_item_settings" key that loadItemSettings reads. apply()
        // writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(activity)
            .edit().putString("${itemSettings.id}_item_settings", json).apply()
    }

    private fun loadPreferences() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        parallaxEffect = preferences.getInt("parallax_effect", R.id.none)
        animStrength = preferences.getInt("anim_strength", 50)
        parallaxStrength = preferences.getInt("parallax_strength", 100)
        animType = preferences.getInt("anim_type", R.id.anim_pan_horizontal)
    }

    private fun showPreview(
        item: CategoryItem?,
        holder: ItemViewHolder,
        prevUrl: String?
    ) {
        val previewViewContainer = holder.rootView.findViewById<ViewGroup>(R.id.preview_container)
        var existingPreview: GLPreviewView? = null

        // Find existing GLPreviewView if any
        for (child in previewViewContainer.children) {
            if (child is GLPreviewView) {
                existingPreview = child
                break
            }
        }

        // Remove the old one if found
        if (existingPreview != null) {
            previewViewContainer.removeView(existingPreview)
        }
        holder.loader.setVisibility(View.INVISIBLE)
        // Each tap builds a new GLPreviewView. The old one is removed first so the container holds
        // at most one.
        val glPreviewView = GLPreviewView(activity, item, prevUrl)
        glPreviewView.setTag("previewGL")
        // Index 0 places the GL view behind the other children. The thumbnail on top then fades
        // out over 400 ms to reveal it.
        previewViewContainer.addView(glPreviewView, 0)
        val p = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        p.setMargins(0, 0, 0, 0)
        glPreviewView.setLayoutParams(p)
        holder.thumbnail.animate().alpha(0f).setDuration(400).start()
        holder.settingsButton.setVisibility(View.VISIBLE)

        // Items with l1 == 4 get no settings. The "nothing" tag makes the settings button click
        // return without acting.
        if (item != null && item.l1 == 4) {
            holder.settingsPanel.setVisibility(View.GONE)
            holder.settingsButton.setTag("nothing")
            holder.settingsButton.setEnabled(false)
        } else {
            holder.settingsButton.setTag("settings")
            holder.settingsButton.setImageResource(R.drawable.ic_settings_icon)
            holder.settingsButton.setVisibility(View.VISIBLE)
            holder.settingsButton.setClickable(true)
            holder.settingsButton.setEnabled(true)
        }
    }

    fun loadMyWallpapers() {
        val gson = Gson()
        val json =
            PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("My Wallpapers", "")
        // A missing or empty value gives an empty list.
        val savedItemsData: MutableList<CategoryItem> = json?.takeIf { it.isNotEmpty() }?.let {
            // "My Wallpapers" is read in two formats: first as a list of (key, item) pairs, and if
            // that parse throws, as a plain list of items.
            try {
                gson.fromJson<List<Pair<String, CategoryItem>>>(
                    it,
                    object : a_2<List<Pair<String, CategoryItem>>>() {}.d()
                )
                    .map {
                        it.second
                    }.filter {
                        !it.keywords.startsWith("removed--")
                    }.toMutableList<CategoryItem>()
            } catch (e: Exception) {
                // If the plain-list parse also fails or yields null, the exception leaves this
                // method. Because init calls it, the exception also leaves the constructor.
                gson.fromJson<List<CategoryItem>>(
                    it,
                    object : a_2<List<CategoryItem>>() {}.d()
                )!!.toMutableList<CategoryItem>()
            }
        } ?: mutableListOf<CategoryItem>()

        // Clearing first lets this method be called again without duplicating entries.
        savedItems.clear()
        savedItems.addAll(savedItemsData)
    }

    private fun getNewBadgeVisibility(item: CategoryItem): Int {
        // 7 days is 604,800,000 ms. A tstamp in the future gives a negative difference, so the
        // badge also shows.
        val oneWeekMillis = 7 * 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        return if ((now - item.tstamp) < oneWeekMillis) View.VISIBLE else View.GONE
    }

    private fun buildPreviewUrl(item: CategoryItem?): String? {
        // A null item or theme_name gives a null URL.
        val themeName = item?.theme_name ?: return null
        val themeFile = themeName.lowercase(Locale.ROOT).replace(" ", "_") + "_big2.webp"

        val type = when {
            (item.l1 == 4) -> "loops/webp"
            item.l1 == 2 || item.l2 == 2 || item.l3 == 2 -> "pixel4d/webp"
            else -> "parallax/webp"
        }

        return "$serverUrl/$type/$themeFile"
    }

    private fun loadItemSettings(item: CategoryItem): ItemSettings? {
        val gson = Gson()
        val json =
            PreferenceManager.getDefaultSharedPreferences(activity).getString(
                "${item.id}_item_settings",
                ""
            )
        // Returns null when nothing has been saved under "<id>_item_settings". bindSettings then
        // builds defaults from the adapter-wide values.
        return if (json == "") null else gson.fromJson<ItemSettings>(
            json,
            object : a_2<ItemSettings>() {
            }.d()
        )
    }

    override fun onPageSelected(position: Int) {
        listener?.onPageSelected(position)
    }

    override fun onItemTapped(mItem: CategoryItem, holder: ItemViewHolder, extra: String?) {
        // Attempt to find a matching theme pair
        val matchingKey =
            themeItemPairs?.firstOrNull { it.second.theme_name == mItem.theme_name }

        // Case 1: If thumbnail is visible → show preview
        if (holder.thumbnail.alpha == 1f) {
            showPreview(mItem, holder, extra)
            return
        }

        // Case 2: Item neither saved nor mapped → request its preview
        val isSavedItem = savedItems.contains(mItem)
        val isInThemeMapping = matchingKey != null && matchingKey.second.theme_name == mItem.theme_name
        if (isSavedItem.not().and(isInThemeMapping.not())) {
            listener?.onItemPreviewRequested(mItem)
        } else {
            // Case 3: Saved or mapped item → restore its keywords and store the saved themes
            if (matchingKey != null) {
                // loadMyWallpapers drops items whose keywords start with "removed--". Removing the
                // prefix here and saving below brings the item back into savedItems on the next
                // load.
                matchingKey.second.keywords = matchingKey.second.keywords.removePrefix("removed--")
            }

            val updatedThemesJson = Gson().toJson(
                themeItemPairs,
                object : a_2<List<Pair<String, CategoryItem>>>() {}.d()
            )
            // The whole themeItemPairs list is written in the pair format that loadMyWallpapers
            // reads first.
            PreferenceManager.getDefaultSharedPreferences(
                activity
            ).edit()
                .putString("My Wallpapers", updatedThemesJson)
                .apply()

          listener?.onItemPreviewRequested(mItem)
        }
    }

    override fun onPreviewLoaded(item: CategoryItem, holder: ItemViewHolder) {
        // Only the view change is posted to the UI thread. The listener call and the timestamp run
        // on the calling thread.
        activity.runOnUiThread {
            holder.loader.visibility = View.VISIBLE
        }
        listener?.onItemLoaded(item)

        loadTimestamp = System.currentTimeMillis()
    }

    override fun getItemCount(): Int {
        return if (PremiumManager.isPremium()) {
            items.size
        } else {
            // One extra slot for every full 7 items. For example, 14 items give 14 + 2 = 16
            // positions, and 6 items give no banner.
            items.size + (items.size / 7)  // Add banner every 7 items
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Banners sit at positions 6, 13, 20 and so on, since (position + 1) % 7 == 0. They appear
     * only for non-premium users and when overlayViews is null or non-empty.
     */
    override fun getItemViewType(position: Int): Int {
        return if (PremiumManager.isPremium() || overlayViews?.isEmpty() == true) {
            itemViewType  // No banner for Premium users
        } else if ((position + 1) % 7 == 0 && position > 0) {
            bannerViewType  // Every 7th position gets a banner
        } else {
            itemViewType  // Normal items
        }
    }

    override fun onBindItem(position: Int, mItem: CategoryItem, holder: ItemViewHolder, extra: String?) {
        listener?.onItemBound(mItem, position)
        // At position 0 the stored start time is replaced by the time elapsed since it. While it
        // is still 0, the result is the current clock value.
        if (position == 0)
            loadTimestamp = System.currentTimeMillis() - loadTimestamp
        // Only the first card starts its preview automatically, and only when the holder is bound
        // to this same item.
        if (position == 0 && holder.item == mItem) {
            showPreview(mItem, holder, extra)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == bannerViewType) {
            // Bind banner view
            (holder as BannerViewHolder).bindBanner(position)
        } else {
            val itemHolder = holder as ItemViewHolder
            var actualPosition = if (PremiumManager.isPremium()) {
                position
            } else {
                // Subtract the banners before this position to get the index into items. For
                // example, position 7 gives 7 - 1 = 6 and position 14 gives 14 - 2 = 12, so no
                // item is skipped around banner 6 or banner 13.
                position - (position / 7)
            }
            // Keeps the index at the last item. When items is empty it becomes -1, and the range
            // check below skips binding.
            if (actualPosition >= items.size) {
                actualPosition = items.size - 1
            }
            if (actualPosition >= 0 && actualPosition < items.size) {
                val item = items[actualPosition]

                itemHolder.item = item
                itemHolder.typeIcon.setImageDrawable(
                    when (item.type) {
                        0 -> i.a_2.b(activity, R.drawable.loop_icon_today)
                        1 -> i.a_2.b(activity, R.drawable.flash_icon)
                        2 -> i.a_2.b(activity, R.drawable.staticonline)
                        3 -> i.a_2.b(activity, R.drawable.livicon)
                        else -> i.a_2.b(activity, R.drawable.loop_icon_today)
                    }
                )
                itemHolder.typeIcon.setVisibility(View.VISIBLE)

                if (item.type == 3)
                    itemHolder.typeLabel.setVisibility(View.GONE)

                itemHolder.settingsButton.setImageResource(R.drawable.ic_play)
                itemHolder.settingsButton.setTag("play")
                itemHolder.settings = loadItemSettings(item)
                itemHolder.bindSettings()
                // Views are recycled, so every visual state showPreview or the panel may have
                // changed is reset here. This includes the thumbnail alpha that onItemTapped
                // checks and the "play" tag.
                itemHolder.thumbnail.setAlpha(1.0f)
                itemHolder.thumbnail.setVisibility(View.VISIBLE)
                itemHolder.rootView.setScaleX(0.9f)
                itemHolder.rootView.setScaleY(0.9f)


                itemHolder.newBadge.setVisibility(getNewBadgeVisibility(item))
                itemHolder.loader.setVisibility(View.VISIBLE)

                val matchingKey =
                    themeItemPairs?.firstOrNull { it.second.theme_name == item.theme_name }


                // savedItem is true when the item is neither in savedItems nor matched by
                // theme_name in themeItemPairs. In the "My Wallpapers" category every item counts
                // as unlocked.
                val savedItem = savedItems.contains(item).not() &&
                        (matchingKey == null || matchingKey.second.theme_name != item.theme_name)
                val unlocked = category == "My Wallpapers" || !savedItem

                if (PremiumManager.isPremium()) {
                    item.tokens = 1
                }
                if (unlocked || RewardAdManager.unlockedIds().contains(item.id) || PremiumManager.isPremium()) {
                    itemHolder.tokenLabel.setVisibility(View.INVISIBLE)
                    itemHolder.unlockIcon.setVisibility(View.GONE)
                    itemHolder.unlockedBadge.setVisibility(View.VISIBLE)
                } else {
                    itemHolder.unlockedBadge.setVisibility(View.INVISIBLE)
                    // The tokenLabel visibility set here is also the lock state that the root
                    // click listener reads.
                    if (item.tokens > 0) {
                        itemHolder.tokenLabel.setVisibility(View.VISIBLE)
                        itemHolder.unlockIcon.setVisibility(View.GONE)
                    } else {
                        itemHolder.tokenLabel.setVisibility(View.GONE)
                        itemHolder.unlockIcon.setVisibility(View.VISIBLE)
                    }
                }
                itemHolder.titleText.text = item.theme_name
                Glide.with(activity)
                    .load(buildPreviewUrl(item))
                    .f0(60000)
                    .y0(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: K3.h_2<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            itemHolder.loader.visibility = View.INVISIBLE
                            // Returning false in both callbacks leaves Glide to handle the result
                            // itself. The listener only hides the loader.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: K3.h_2<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            itemHolder.loader.visibility = View.INVISIBLE
                            return false
                        }
                    })
                    .h(
                        ContextCompat.getDrawable(
                            activity,
                            R.drawable.placeholder_poster
                        )
                    )
                    .into(itemHolder.thumbnail)


                // Tag the root view with the item, its index and its content flag
                itemHolder.rootView.let { root ->
                    root.setTag(R.id.view_custom_item, item)
                    root.setTag(R.id.view_index, actualPosition)
                    root.setTag(R.id.view_is_from_content, true)
                    root.setOnClickListener(
                        {
                            // A locked card opens the reward dialog, and any other card selects
                            // its theme.
                            if (itemHolder.tokenLabel.getVisibility() == View.VISIBLE) {
                                rewardDialog.setOnRewardClick {
                                    RewardAdManager.showRewardAd(activity, item) {
                                        // position is the adapter position captured at bind time.
                                        // Rebinding that card updates its lock badges once the
                                        // reward is granted.
                                        notifyItemChanged(position)
                                    }
                                }
                                rewardDialog.setOnPremiumClick {
                                    PremiumManager.openPremiumScreen(
                                        activity,
                                        "reward-dialog-chooser-be-premium"
                                    )
                                }
                                // Showing a dialog for a finishing or destroyed activity throws a
                                // window token error.
                                if (!activity.isFinishing && !activity.isDestroyed) {
                                    rewardDialog.show()
                                }
                            } else {
                                themeHandler.selectTheme(itemHolder, activity, item, savedItems.contains(item))
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == bannerViewType) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_banner, parent, false) as CardView
            // Banner cards are tagged as not content, unlike item cards below.
            view.setTag(R.id.view_is_from_content, false)
            return BannerViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_card_preview, parent, false)
            view.setTag(R.id.view_is_from_content, true)
            return ItemViewHolder(view,scrollStateCallback)
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // The single shared dialog is dismissed whenever any card, banner cards included, leaves
        // the window.
        rewardDialog.dismiss()
    }

    interface ItemEventListener {
        fun onPageSelected(position: Int)
        fun onItemPreviewRequested(selected: CategoryItem)
        fun onItemBound(selected: CategoryItem?, index: Int)
        fun onItemLoaded(selected: CategoryItem?)
    }

    inner class BannerViewHolder(parent: CardView) : RecyclerView.ViewHolder(parent) {
        private var cardView: CardView = parent

        fun bindBanner(position: Int) {
            // Position 6 uses view 0, position 13 uses view 1, and so on.
            val bannerIndex = position / 7

            // Use the view for this banner slot, or the first one if there are fewer views
            val adView = overlayViews!!.let {
                if (it.size > bannerIndex) it[bannerIndex] else it.firstOrNull()
            }

            if (adView != null) {
                cardView.removeAllViews()

                // Remove parent if already attached
                if (adView.parent != null) {
                    val parent = adView.parent
                    (parent as ViewGroup).removeView(adView)
                }

                // Add the overlay view to the CardView
                cardView.addView(adView)
            } else {
                // Hide the card if no ad view is available
                cardView.visibility = View.GONE
            }
        }
    }

    inner class ItemViewHolder(mView: View,  scrollStateCallback: (Boolean) ->Unit) : RecyclerView.ViewHolder(mView) {

        private var panelOpen = false

        val rootView: View = mView
        val thumbnail : ImageView
        val typeIcon : ImageView
        val typeLabel : TextView
        val newBadge : ImageView
        val tokenLabel : TextView
        val unlockIcon : ImageView
        val unlockedBadge : ImageView
        val titleText : TextView
        val settingsButton : ImageButton
        val settingsPanel: View
        private val parallaxEffectGroup: RadioGroup
        private val animTypeGroup: RadioGroup
        private val parallaxStrengthBar: SeekBar
        private val animStrengthBar: SeekBar

        var item: CategoryItem? = null
        var settings: ItemSettings? = null
        val loader: SpinKitView

        init {
            thumbnail = mView.findViewById(R.id.card_thumbnail)
            typeIcon = mView.findViewById(R.id.card_type_icon)
            typeLabel = mView.findViewById(R.id.card_type_label)
            newBadge = mView.findViewById(R.id.card_new_badge)
            tokenLabel = mView.findViewById(R.id.card_token_label)
            unlockIcon = mView.findViewById(R.id.card_unlock_icon)
            unlockedBadge = mView.findViewById(R.id.card_unlocked_badge)
            titleText = mView.findViewById(R.id.theme_name)
            settingsButton = mView.findViewById(R.id.settings_button)
            settingsPanel = mView.findViewById(R.id.settings_panel)
            parallaxEffectGroup = mView.findViewById(R.id.rg_parallax_effect)
            animTypeGroup = mView.findViewById(R.id.rg_anim_type)
            parallaxStrengthBar = mView.findViewById(R.id.sb_parallax_strength)
            animStrengthBar = mView.findViewById(R.id.sb_anim_strength)
            loader = mView.findViewById(R.id.loader_icon)
            if (mView is CustomLinearLayout) {
                // When the card becomes invisible, its GL view is dropped and the thumbnail is
                // made opaque again, so the next tap starts a fresh preview.
                mView.setVisibilityCallBack { visible ->
                    if (!visible) {
                        val previewViewContainer =
                            rootView.findViewById<ViewGroup>(R.id.preview_container)
                        var existingPreview: GLPreviewView? = null

                        // Find existing GLPreviewView if any
                        for (child in previewViewContainer.children) {
                            if (child is GLPreviewView) {
                                existingPreview = child
                                break
                            }
                        }

                        // Remove the old one if found
                        if (existingPreview != null) {
                            previewViewContainer.removeView(existingPreview)
                            thumbnail.setAlpha(1.0f)
                        }
                    }
                }

            }

            // Initialize visibility and listeners
            if (item != null && item!!.l1 == 4) {
                settingsPanel.setVisibility(View.GONE)
            } else {
                // Toggle panel visibility
                settingsButton.setOnClickListener { v: View? ->
                    if (v!!.tag != null && v.tag.toString() == "play") {
                        rootView.callOnClick()
                    }else if (v.tag != null && v.tag.toString() == "nothing") {
                        // Returning here also skips the panelOpen toggle below.
                        return@setOnClickListener
                    }
                    else {
                        if (panelOpen) {
                            scrollStateCallback(true)
                            val animator = ValueAnimator.ofFloat(0f)
                            animator.addUpdateListener { animation: ValueAnimator ->
                                val alpha = animation.getAnimatedValue() as Float
                                settingsPanel.setAlpha(alpha)
                                if (alpha == 0f) {
                                    settingsPanel.setVisibility(View.GONE)
                                    // Once fully transparent, the panel is hidden and made
                                    // non-clickable so it stops taking touches.
                                    settingsPanel.setClickable(false)
                                }
                            }
                            animator.setDuration(400).start()
                        } else {
                            scrollStateCallback(false)
                            // Start with alpha 0 and make visible
                            settingsPanel.setAlpha(0f)
                            settingsPanel.setVisibility(View.VISIBLE)
                            settingsPanel.setClickable(true)

                            // Animate from 0 to 1
                            settingsPanel.animate().alpha(1f).setDuration(400).start()
                        }
                    }
                    panelOpen = !panelOpen
                }

                // Save 3D effect
                parallaxEffectGroup.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
                    if (settings == null) {
                        return@setOnCheckedChangeListener
                    }
                    settings!!.pEffect = checkedId
                    saveItemSettings(settings!!)
                }

                // Save animation type
                animTypeGroup.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
                    if (settings == null) {
                        return@setOnCheckedChangeListener
                    }
                    settings!!.animT = checkedId
                    saveItemSettings(settings!!)
                }

                // Save 3D strength
                parallaxStrengthBar.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    // Saving on release gives one write per drag instead of one per progress step.
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        if (settings == null) {
                            return
                        }
                        settings!!.pEffectStr = seekBar.progress
                        saveItemSettings(settings!!)
                    }
                })

                // Save animation strength
                animStrengthBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        if (settings == null) {
                            return
                        }
                        settings!!.animStr = seekBar.progress
                        saveItemSettings(settings!!)
                    }
                })
            }

            observePremiumState()
        }

        /**
         * Requires item with a non-null id and theme_name. When nothing is stored, settings are
         * seeded from the adapter-wide preferences.
         */
        fun bindSettings() {
            if (settings == null) {
                settings = ItemSettings(
                    item!!.id!!,
                    item!!.theme_name!!,
                    parallaxEffect,
                    parallaxStrength,  animType, animStrength
                )
            }
            // Bind settings values to UI components
            parallaxEffectGroup.check(settings!!.pEffect!!)
            // RadioGroup.check notifies the change listener when the checked id changes, so
            // binding can write settings back to preferences. setProgress does not call
            // onStopTrackingTouch, so the bars do not save here.
            animTypeGroup.check(settings!!.animT!!)
            parallaxStrengthBar.setProgress(settings!!.pEffectStr!!)
            animStrengthBar.setProgress(settings!!.animStr!!)
        }

        private var premiumUnlocked = false

        @SuppressLint("CheckResult")
        private fun observePremiumState() {
            if (PremiumManager.isPremium()) {
                return
            }
            // Only the first true value per holder triggers a full refresh. Holders created while
            // already premium do not subscribe.
            PremiumHelper.Q.a().E0 ()
                .f ({ unlocked: Boolean ->
                    if (unlocked && !premiumUnlocked) {
                        premiumUnlocked = true
                        notifyDataSetChanged()
                    }
                 })
        }
    }
}
