/*
 * Turns a list of wallpaper items into RecyclerView cards, mixes in ad cards built from the
 * supplied views, and sends each card tap either to a reward-unlock dialog or to a theme handler.
 * Each card's effect, animation type and strengths are read from and written back to default
 * SharedPreferences, under a key built from the item id, with adapter-wide defaults loaded once at
 * construction. The theme handler reports back through ThemeListener: readiness shows the loader
 * and starts a timer, showing position 0 logs view time and attaches a GLPreviewView, and a save
 * toggle rewrites the stored "My Wallpapers" list. getItemCount, getItemViewType, onBindViewHolder
 * and positionOf share one position scheme, so each ad slot binds an ad holder and every other
 * slot binds an item index.
 */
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

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson

import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ItemSettings
import mirilor.com.grubl.live.wallpapers3d.data.ThemeHandlerSin
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.glpreview.GLPreviewView
import mirilor.com.grubl.live.wallpapers3d.utils.PremiumManager
import mirilor.com.grubl.live.wallpapers3d.utils.RewardAdManager
import mirilor.com.grubl.live.wallpapers3d.utils.RewardDialog

import java.util.Locale

/**
 * Pager adapter that shows wallpaper cards and, unless premium or without ad views, puts an ad
 * card at every seventh position. Holders also take theme events (ready, shown, save toggle) back from themeHandler.
 */
class MyWallpaperPrevRecyclerViewAdapter(
    private val activity: Activity,
    private val category: String,
    private val items: List<CategoryItem>,
    private val themePairs: List<Pair<String, CategoryItem>>?,
    private val serverUrl: String,
    private val fragmentCallback: WallpaperPrevFragment.Listener?,
    private val parallaxViews: List<View>?,
    private val scrollStateCallback: (Boolean) -> Unit

) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ThemeHandlerSin.ThemeListener {

    /**
     * Callbacks to the one listener given to setListener: onItemClicked comes from onItemReady,
     * onItemBound from onItemShown, onItemToggled from onItemSaveToggled and onPageChanged from
     * the theme handler's page change.
     */
    interface OnItemActionListener {
        fun onItemToggled(item: CategoryItem)
        fun onItemBound(item: CategoryItem, position: Int)
        fun onItemClicked(item: CategoryItem)
        fun onPageChanged(position: Int)
    }

    /**
     * Stays 0 and is returned for every non-ad position, which keeps it apart from adViewType (1).
     */
    private var itemViewType = 0
    private var listener: OnItemActionListener? = null
    /**
     * Holds a timestamp after onItemReady; onItemShown at position 0 overwrites it with the
     * elapsed milliseconds it logs.
     */
    private var viewStartTime = 0L
    /**
     * One dialog is shared by every card; its listeners are replaced on each locked-card tap, and
     * any holder detaching dismisses it.
     */
    private val rewardDialog: RewardDialog = RewardDialog(activity, wallpaper = true)

    fun setListener(listener: OnItemActionListener) {
        this.listener = listener
    }

    /**
     * Matched with contains, so it relies on CategoryItem equality; a card counts as saved if its
     * item is in here.
     */
    private val savedItems: MutableList<CategoryItem> = mutableListOf()


    /**
     * Reads "My Wallpapers" as a list of pairs first and drops entries whose keywords contain
     * "removed--"; if that parse throws, it parses the same text as a plain item list, and an
     * exception there goes to the caller, including the constructor. A missing or empty value
     * gives an empty list.
     */
    fun loadSavedItems() {
        val json = PreferenceManager.getDefaultSharedPreferences(activity)
            .getString("My Wallpapers", "")
        val loaded: List<CategoryItem> = if (!json.isNullOrEmpty()) {
            try {
                val pairs = Gson().fromJson<List<Pair<String, CategoryItem>>>(
                    json,
                    object : com.google.gson.reflect.TypeToken<MutableList<Pair<String, CategoryItem>>>() {}.type
                )
                pairs.filter { !it.second.keywords.contains("removed--") }.map { it.second }
            } catch (e: Exception) {
                // fall back to a plain item list
                Gson().fromJson<List<CategoryItem>>(
                    json,
                    object : com.google.gson.reflect.TypeToken<List<CategoryItem>>() {}.type
                )
            }
        } else {
            listOf()
        }
        // Clear then addAll replaces the contents, so calling this again doesn't duplicate
        // entries.
        savedItems.clear()
        savedItems.addAll(loaded)
    }

    /**
     * Example: an item stamped 3 days ago has a difference of about 259,200,000 ms, below
     * 604,800,000, so the badge is VISIBLE; a stamp in the future gives a negative difference and
     * is shown too.
     */
    private fun getNewBadgeVisibility(item: CategoryItem): Int {
        val currentTime = System.currentTimeMillis()
        val timeDifference = currentTime - item.tstamp
        val oneWeekInMillis = 7 * 24 * 60 * 60 * 1000L // 7 days in milliseconds

        return if (timeDifference < oneWeekInMillis) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Hides the card's spinner whether the load succeeds or fails.
     */
    inner class ImageLoadListener(val holder: MyViewHolder) : RequestListener<Drawable> {


        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: com.bumptech.glide.load.DataSource,
            isFirstResource: Boolean
        ): Boolean {

            holder.loader.visibility = View.INVISIBLE
            // Returning false lets Glide still put the drawable into the target.
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            holder.loader.visibility = View.INVISIBLE
            // Returning false lets Glide still show the error drawable set in onBindViewHolder.
            return false
        }

    }

    /**
     * Writes under id + "_item_settings", the same key loadItemSettings reads; apply() commits in
     * the background, so a read right after sees the new value in memory.
     */
    private fun saveItemSettings(settings: ItemSettings) {


        val gson = Gson()
        val type = object : com.google.gson.reflect.TypeToken<ItemSettings>() {}.type
        val json = gson.toJson(settings, type)

        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        prefs.edit()
            .putString(settings.id.toString() + "_item_settings", json)
            .apply()


    }

    /**
     * Defaults for cards with no stored settings, as used by bindSettings; loadPreferences
     * replaces them with stored values.
     */
    var animStrength: Int = 50
        private set
    var parallaxStrength: Int = 100
        private set
    var animType = R.id.fx_floating
        private set
    var parallaxEffect: Int = R.id.fx_rotate
        private set

    private var scrollIndex: Int = 0
    /**
     * The adapter registers itself as this handler's listener in init, so handler events come back
     * as the overrides below.
     */
    private val themeHandler = ThemeHandlerSin()

    /**
     * Runs after the properties declared above it, so the defaults here are already set before
     * loadPreferences overwrites them. Properties declared further down, such as adViewType, are
     * not yet set while this block runs.
     */
    init {

        loadSavedItems()
        loadPreferences()
        scrollIndex = 0
        themeHandler.setThemeListener(this)
    }

    private fun loadPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The effect and animation values are radio-button view ids that bindSettings passes to
        // RadioGroup.check; the strengths are seek bar progress values.
        parallaxEffect = prefs.getInt("parallax_effect", R.id.fx_rotate)
        animStrength = prefs.getInt("anim_strength", 50)
        parallaxStrength = prefs.getInt("parallax_strength", 100)
        animType = prefs.getInt("anim_type", R.id.fx_floating)
    }

    /**
     * Only the loader change is posted to the main thread; the listener call and the timestamp run
     * on whichever thread calls this.
     */
    override fun onItemReady(mItem: CategoryItem, holder: MyViewHolder) {
        activity.runOnUiThread {
            holder.loader.visibility = View.VISIBLE
        }
        listener?.onItemClicked(mItem)
        viewStartTime = System.currentTimeMillis()
    }

    override fun onPageChanged(i: Int) {
        listener?.onPageChanged(i)
    }


    /**
     * Needs the clicked view to carry a CategoryItem under R.id.item, as rootView does after
     * binding; a view without one makes the cast throw.
     */
    private val itemClickListener = View.OnClickListener { v ->
        val item = v.getTag(R.id.item) as CategoryItem
        fragmentCallback?.onItemSelected(item)
    }


    /**
     * Only position 0 logs and previews. The preview also needs holder.item to still be this item,
     * because a recycled holder may be bound to another one by now.
     */
    override fun onItemShown(i: Int, mItem: CategoryItem, holder: MyViewHolder, extra: String?) {
        listener?.onItemBound(mItem, i)
        if (i == 0) {
            // Example: ready at 1,000 and shown at 4,000 stores and logs 3,000 ms.
            viewStartTime = System.currentTimeMillis() - viewStartTime
            AdManager().logViewTime(activity, mItem.theme_name, viewStartTime)
        }
        if (i == 0 && holder.item == mItem) {
            showPreview(mItem, holder, extra)
        }
    }

    /**
     * Swaps in a fresh GL preview behind the card's overlays and fades the static image out; after
     * that, the action button either turns into the settings toggle or is disabled for l1 == 4
     * items.
     */
    private fun showPreview(
        item: CategoryItem?,
        holder: MyViewHolder,
        extra: String?
    ) {
        val previewContainer =
            holder.rootView.findViewById<ViewGroup>(R.id.preview_container)
        // Removes any earlier preview so the container holds at most one GLPreviewView.
        previewContainer.children.find { it is GLPreviewView }?.let { oldPreview ->
            previewContainer.removeView(oldPreview)
        }
        holder.loader.visibility = View.INVISIBLE
        val previewGLView = GLPreviewView(activity, item, extra)
        previewGLView.tag = "previewGL"
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        lp.setMargins(0, 0, 0, 0)
        previewGLView.layoutParams = lp
        // Index 0 draws first, so the preview sits beneath the card's other children, such as the
        // buttons and labels.
        previewContainer.addView(previewGLView, 0)
        // Once faded, background.alpha is no longer 1, and onItemSaveToggled reads that as
        // "preview already shown".
        holder.background.animate()
            .alpha(0f)
            .setDuration(400)
            .start()

        holder.actionButton.visibility = View.VISIBLE
        // The tag is read by the button listener in MyViewHolder: "nothing" does nothing and
        // "settings" opens or closes the panel.
        if (item != null && item.l1 == 4) {
            holder.settingsPanel.visibility = View.GONE
            holder.actionButton.tag = "nothing"
            holder.actionButton.isEnabled = false


        } else {

            holder.actionButton.tag = "settings"
            holder.actionButton.setImageResource(R.drawable.settings)
            holder.actionButton.visibility = View.VISIBLE
            holder.actionButton.isClickable = true
            holder.actionButton.isEnabled = true

        }

    }

    /**
     * Handles three cases: no preview yet (background still at full alpha) shows the preview; an
     * item that is saved has its stored entry restored and the list rewritten; anything else only
     * notifies the listener.
     */
    override fun onItemSaveToggled(mItem: CategoryItem, holder: MyViewHolder, extra: String?) {

        // The list as stored now, not as the pager opened with it: what was saved since stays in it.
        val themePairs = InCategoryFragment.savedWallpapers(activity)
        // Matches by theme_name, so two items with the same name count as one saved entry.
        val saved = themePairs?.find { p -> p.second.theme_name == mItem.theme_name }

        if (holder.background.alpha == 1F) {

            showPreview(mItem, holder, extra)

        } else if (savedItems.contains(mItem) || saved != null && saved.second.theme_name == mItem.theme_name) {


            if (saved != null) {
                // removePrefix strips the marker only at the start, while loadSavedItems filters
                // on it anywhere in keywords.
                saved.second.keywords = saved.second.keywords.removePrefix("removed--")
            }

            // The whole list is written back, including the changed pair, which makes the entry
            // pass the "removed--" filter in loadSavedItems again.
            val json2 = Gson().toJson(
                themePairs, object : com.google.gson.reflect.TypeToken<List<Pair<String, CategoryItem>>>(
                ) {}.type
            )

            val prefs2 = PreferenceManager.getDefaultSharedPreferences(activity)

            prefs2.edit().putString("My Wallpapers", json2).apply()

            listener?.onItemToggled(mItem)

        } else
            listener?.onItemToggled(mItem)

    }

    /**
     * A missing key reads as "" and gives null; bindSettings then builds default settings for the
     * item.
     */
    private fun loadItemSettings(item: CategoryItem): ItemSettings? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val json = prefs.getString(item.id.toString() + "_item_settings", "")
        val settings = if (json == "")
            null
        else
            Gson().fromJson<ItemSettings>(json,
                object : com.google.gson.reflect.TypeToken<ItemSettings>() {}.type
            )
        return settings
    }

    /**
     * Ads need a view to show and a user who is not premium.
     */
    private fun adsShown(): Boolean = !PremiumManager.isPremium() && !parallaxViews.isNullOrEmpty()

    /**
     * One ad slot after every six items that have one more after them, e.g. 20 items give 20 + 3 =
     * 23 positions.
     */
    override fun getItemCount(): Int {

        // Example without ads: 20 items give 20 positions, each mapped one-to-one in
        // onBindViewHolder.
        return if (!adsShown())
            items.size
        else
            items.size + (items.size - 1) / 6
    }

    /** The pager position of the item at index. */
    fun positionOf(index: Int): Int = if (adsShown()) index + index / 6 else index

    private val viewCache = HashMap<Int, View>()

    /**
     * Ids equal positions, so the same item gets a different id when ad slots are switched on or
     * off.
     */
    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    /**
     * Example with ads: position 6 gives (6 + 1) % 7 == 0, so it is an ad; position 7 is the item
     * at index 6.
     */
    override fun getItemViewType(position: Int): Int {


        if (adsShown()) {
            // Positions 6, 13, 20 … are ads, matching the extra slots in getItemCount.
            if ((position + 1) % 7 == 0 && position > 0) {
                return adViewType // Ad position in the 7th spot
            }
        }

        return itemViewType

    }

    /**
     * Declared after init, which doesn't read it; it is only read once binding begins.
     */
    private val adViewType = 1; // View type for ad items

    /**
     * Ad positions bind through AdCardViewHolder; all others map back to an item index, reset any
     * state left over from a recycled card, set the lock and saved state, and start the image
     * load.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder.itemViewType == adViewType) {
            // Bind ad data here to the ad view holder
            val adHolder = holder as AdCardViewHolder
            adHolder.bindAd(position)
        } else {

            holder as MyViewHolder
            // Subtracts the ad slots before the position: position 8 gives 8 - 1 = 7, and
            // positionOf(7) gives 7 + 1 = 8 again.
            var mposition = if (!adsShown()) position else (position - (position / 7))

            // If the count and this mapping ever disagree, the last item is shown again instead of
            // reading past the list.
            if (mposition >= items.size) mposition = items.size - 1

            val mItem = items[mposition]

            holder.item = mItem

            // Type 0 and any unknown type share the rounded-rectangle icon.
            holder.typeIcon.setImageDrawable(
                when (mItem.type) {

                    0 -> AppCompatResources.getDrawable(activity, R.drawable.rounded_rectangle)
                    1 -> AppCompatResources.getDrawable(activity, R.drawable.loop)
                    2 -> AppCompatResources.getDrawable(activity, R.drawable.pixel4d)
                    3 -> AppCompatResources.getDrawable(activity, R.drawable.movie)
                    else -> AppCompatResources.getDrawable(activity, R.drawable.rounded_rectangle)
                }

            )


            holder.typeIcon.visibility = View.VISIBLE

            holder.typeLabel.visibility = if (mItem.type == 3) View.GONE else View.VISIBLE


            // Resets the button, since a recycled holder may still carry the "settings" or
            // "nothing" tag from showPreview.
            holder.actionButton.setImageResource(R.drawable.play_button)
            holder.actionButton.tag = "play"
            holder.actionButton.isEnabled = true

            // Loaded per item on each bind, so a recycled holder doesn't keep the previous item's
            // settings.
            holder.settings = loadItemSettings(mItem)


            holder.bindSettings()


            // Restores full alpha, which showPreview lowers to 0 and onItemSaveToggled reads to
            // decide whether to show the preview.
            holder.background.alpha = 1f
            holder.background.visibility = View.VISIBLE
            holder.rootView.scaleX = 0.9f
            holder.rootView.scaleY = 0.9f


            holder.newBadge.visibility = getNewBadgeVisibility(mItem)

            // Show loading indicator
            holder.loader.visibility = View.VISIBLE


            // Uses the list passed in at construction, unlike onItemSaveToggled, which reads the
            // stored list each time.
            val saved =
                themePairs?.find { p -> p.second.theme_name == mItem.theme_name }
            val isSaved =
                savedItems.contains(mItem) || (saved != null && saved.second.theme_name == mItem.theme_name)

            val unlocked =
                isSaved || category == "My Wallpapers"

            // Premium users get every locked item shown as token-unlockable.
            if (PremiumManager.isPremium()) {
                // This changes the shared CategoryItem object itself, so the value stays after
                // this bind.
                mItem.tokens = 1
            }


            // An item is locked only if it is not saved, not in "My Wallpapers", not unlocked
            // earlier and the user is not premium. A locked item shows the token label when tokens
            // > 0, otherwise the buy icon.
            if (!unlocked && !RewardAdManager.unlockedWallpaperIds()
                    .contains(mItem.id) && !PremiumManager.isPremium()
            ) {


                // Locked branch: the saved icon is hidden and either the token label or the buy
                // icon is shown.
                holder.savedIcon.visibility = View.INVISIBLE

                // Example: tokens 2 shows the token label, which the click handler turns into the
                // reward dialog; tokens 0 shows the buy icon and taps go to the theme handler.
                if (mItem.tokens > 0) {

                    holder.tokensLabel.visibility = View.VISIBLE
                    holder.buyIcon.visibility = View.GONE

                } else {

                    holder.tokensLabel.visibility = View.GONE
                    holder.buyIcon.visibility = View.VISIBLE
                }

            } else {

                // Unlocked branch: the saved icon is shown whatever the token count.
                holder.tokensLabel.visibility = View.INVISIBLE
                holder.buyIcon.visibility = View.GONE
                holder.savedIcon.visibility = View.VISIBLE

            }

            // The image load that follows shows the spinner until ImageLoadListener hides it, and
            // falls back to ic_error if the load fails.
            holder.titleText.text =
                mItem.theme_name

            // Load image with Glide
            Glide.with(activity)
                .load(buildImageUrl(mItem))
                .timeout(60000)
                .listener(ImageLoadListener(holder))
                .error(
                    ContextCompat.getDrawable(
                        activity,
                        R.drawable.ic_error
                    )
                ).into(holder.background)

            // R.id.position stores the item index, not the adapter position, so with ads the two
            // can differ.
            holder.rootView.apply {

                setTag(R.id.item, mItem)
                setTag(R.id.position, mposition)
                setTag(R.id.item_clickable, true)


                // The choice is made from the token label's visibility at tap time, which is set
                // by the lock check in this bind.
                setOnClickListener { v ->


                    if (holder.tokensLabel.visibility == View.VISIBLE) {

                        // The shared dialog gets new listeners here, so they refer to the item
                        // tapped last.
                        val unlockDialog =
                            rewardDialog

                        unlockDialog.setOnRewardListener {
                            // After the reward, the position captured in this bind is rebound, so
                            // the lock check runs again.
                            RewardAdManager.showRewardAd(
                                activity,
                                mItem
                            ) { notifyItemChanged(position) }


                        }

                        unlockDialog.setOnPremiumListener {

                            PremiumManager.openPremiumScreen(
                                activity,
                                "reward-dialog-chooser-be-premium"
                            )
                        }


                        // Showing a dialog on a finishing or destroyed activity fails, so the tap
                        // is ignored then.
                        if (!activity.isFinishing && !activity.isDestroyed)
                            unlockDialog.show()
                    } else {

                        // Passes whether the item is in savedItems; the handler's results come
                        // back through onItemReady, onItemShown and onItemSaveToggled.
                        themeHandler.handleItemClick(
                            holder,
                            activity,
                            mItem,
                            savedItems.contains(mItem)
                        )
                    }

                }
            }
        }

    }

    /**
     * Ad cards are tagged as not clickable and wallpaper cards as clickable under
     * R.id.item_clickable.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewType) {
            val adView = LayoutInflater.from(parent.context)
                .inflate(R.layout.cardview_layout, parent, false) as CardView
            adView.setTag(R.id.item_clickable, false)
            // Return AdCardViewHolder with CardView parameter
            AdCardViewHolder(adView)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_wallpaper, parent, false)
            view.setTag(R.id.item_clickable, true)
            MyViewHolder(view, scrollStateCallback)
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)

        // Any detaching holder, even an ad card, closes the shared reward dialog.
        rewardDialog.dismiss()

    }


    // ViewHolder for Ad item
    inner class AdCardViewHolder(private val cardView: CardView) :
        RecyclerView.ViewHolder(cardView) {
        /**
         * Example: position 13 gives adIndex 1, which uses parallaxViews[1] if it exists and
         * otherwise parallaxViews[0].
         */
        fun bindAd(position: Int) {
            // Determine which ad to show based on position
            val adIndex = position / 7
            // The !! needs parallaxViews to be non-null, which adsShown checks before any ad type
            // is handed out.
            val parallaxView = if (parallaxViews!!.size > adIndex) {
                parallaxViews[adIndex] // Use the view corresponding to the adIndex
            } else {

                if (parallaxViews.isNotEmpty())
                    parallaxViews[0]
                else
                    null

            }

            // Bind the selected view to the CardView
            if (parallaxView != null) {
                cardView.removeAllViews()
                // A view can have only one parent, so it is detached from its previous card first;
                // when ads outnumber views, the same view moves to the card bound last.
                parallaxView.parent?.let { vp ->
                    (vp as ViewGroup).removeView(parallaxView)
                }
                cardView.addView(parallaxView)
            } else {
                // If no view is available, hide the CardView
                cardView.visibility = View.GONE
            }
        }
    }

    // ViewHolder for a wallpaper item
    inner class MyViewHolder(
        mView: View,
        scrollState: ((Boolean) -> Unit)

    ) : RecyclerView.ViewHolder(mView) {


        /**
         * Set by onBindViewHolder before bindSettings runs; showPreview and onItemShown compare it
         * against the item the handler reports.
         */
        var item: CategoryItem? = null
        var settings: ItemSettings? = null
        val rootView: View = mView
        val background: ImageView = mView.findViewById(R.id.theme_background)
        val typeIcon: ImageView = mView.findViewById(R.id.type_icon)
        val typeLabel: TextView = mView.findViewById(R.id.type_label)
        val newBadge: ImageView = mView.findViewById(R.id.new_badge)
        val tokensLabel: TextView = mView.findViewById(R.id.tokens_label)
        val buyIcon: ImageView = mView.findViewById(R.id.buy_icon)
        val savedIcon: ImageView = mView.findViewById(R.id.saved_icon)
        val titleText: TextView = mView.findViewById(R.id.theme_title)
        val actionButton: ImageButton = mView.findViewById(R.id.action_button)
        val settingsPanel: View = mView.findViewById(R.id.settings_panel)
        private val effectGroup: RadioGroup = mView.findViewById(R.id.radio_effect_group)
        private val animTypeGroup: RadioGroup = mView.findViewById(R.id.radio_animation_group)
        private val effectStrengthBar: SeekBar = mView.findViewById(R.id.seek_effect_strength)
        private val animStrengthBar: SeekBar = mView.findViewById(R.id.seek_animation_strength)
        /**
         * Shown during image loads and by onItemReady; hidden by ImageLoadListener and
         * showPreview.
         */
        val loader: SpinKitView = mView.findViewById(R.id.loader)


        /**
         * Whether the settings panel is open; each tap on the settings button flips it.
         */
        private var expanded = false
        /**
         * Makes sure a premium change triggers at most one notifyDataSetChanged per holder.
         */
        var purchased = false

        init {


            // When the card reports itself hidden, the GL preview is removed and full alpha
            // restored, so a later save toggle shows the preview again.
            if (mView is CustomLinearLayout) {
                mView.setVisibilityCallBack { visible ->
                    if (!visible) {

                        val previewContainer =
                            rootView.findViewById<ViewGroup>(R.id.preview_container)
                        previewContainer.children.find { it is GLPreviewView }?.let { oldPreview ->
                            previewContainer.removeView(oldPreview)
                            background.alpha = 1f
                        }


                    }
                }

            }


            // item is still null while init runs, so these listeners are attached to every holder;
            // l1 == 4 items are handled instead by showPreview disabling the button.
            if (item == null || item!!.l1 != 4) {


                actionButton.setOnClickListener { v ->

                    if (v.tag != null && v.tag.toString() == "play") {
                        // "play" runs the card's own click handler, so on a locked card this opens
                        // the reward dialog.
                        rootView.callOnClick()
                    } else if (v.tag != null && v.tag.toString() == "nothing") {
                        // no action for this item
                    } else {
                        if (expanded) {
                            // Passes true when the panel closes and false when it opens.
                            scrollState(true)

                            // —— COLLAPSE PANEL ——

                            // 1) Hide the panel
                            ValueAnimator.ofFloat(0f).apply {
                                addUpdateListener { anim ->
                                    val value = anim.animatedValue as Float
                                    settingsPanel.alpha = value
                                    // The panel is made invisible and unclickable only once the
                                    // animated value reaches 0.
                                    if (value == 0f) {
                                        settingsPanel.visibility = View.GONE
                                        settingsPanel.isClickable = false
                                    }
                                }
                                duration = 400
                            }.start()

                        } else {

                            scrollState(false)
                            // 1) Make it visible so we can fade it in
                            settingsPanel.apply {
                                alpha = 0f               // start transparent
                                visibility = View.VISIBLE
                                isClickable = true

                                // 2) Fade it to full opacity over 400 ms

                                animate().alpha(1f).setDuration(400).start()

                            }


                        }
                        // Flipped once the animation has started, for both directions.
                        expanded = !expanded // Toggle state

                    }
                }


                // Each radio change is saved at once. RadioGroup.check in bindSettings also fires
                // this listener when the selection changes, which writes the current values,
                // defaults included, to preferences.
                effectGroup.setOnCheckedChangeListener { group, checkedId ->
                    settings?.pEffect = checkedId
                    settings?.let { saveItemSettings(it) }
                }
                animTypeGroup.setOnCheckedChangeListener { group, checkedId ->
                    settings?.animT = checkedId
                    settings?.let { saveItemSettings(it) }
                }
                effectStrengthBar.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    // Strengths are saved only when a drag ends; setting progress from code in
                    // bindSettings doesn't call this.
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        settings?.pEffectStr = seekBar.progress
                        settings?.let { saveItemSettings(it) }
                    }
                })
                animStrengthBar.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        settings?.animStr = seekBar.progress
                        settings?.let { saveItemSettings(it) }
                    }
                })

            } else {
                settingsPanel.visibility = View.GONE
            }

            // Called last in init, after the button and panel listeners are set.
            initPurchaseCallback()
        }


        /**
         * Each non-premium holder subscribes; the first premium signal reloads the whole adapter,
         * which changes lock states and, through adsShown, the ad slots and the item count.
         */
        @SuppressLint("CheckResult")
        private fun initPurchaseCallback() {
            if (PremiumManager.isPremium()) return
            PremiumManager.observePremium {
                if (it && !purchased) {
                    purchased = true
                    notifyDataSetChanged()
                }

            }
        }

        // Initialize UI when binding
        fun bindSettings() {
            settings?.toString() ?: "null for ${item?.id!!}"

            // When no settings are stored, defaults are built from the adapter-wide values; this
            // needs item, its id and its theme_name to be non-null, or the !! throws.
            if (settings == null) {
                settings = ItemSettings(
                    item!!.id!!, item!!.theme_name!!,
                    parallaxEffect, parallaxStrength, animType, animStrength
                )
            }

            // Set radio selections directly using the id
            effectGroup.check(settings!!.pEffect!!)
            // Checking a view id absent from the group leaves no button selected.
            animTypeGroup.check(settings!!.animT!!)

            // Set seekbar positions

            effectStrengthBar.progress = settings!!.pEffectStr!!
            // Progress values beyond the seek bar's range are clamped by SeekBar.
            animStrengthBar.progress = settings!!.animStr!!

        }
    }

    /**
     * Helper to build the image URL based on the current type.
     */
    private fun buildImageUrl(mItem: CategoryItem?): String? {


        // Returns null when there is no item or no name; Glide then shows its error drawable.
        val name = mItem?.theme_name?.lowercase(Locale.ROOT) ?: return null
        // Example: "Blue Sky" becomes "blue_sky_big2.webp". Only spaces are replaced.
        val fname = name.replace(" ", "_") + "_big2.webp"

        // l1 == 4 is checked first, so such an item goes to loops even if another level is 2.
        val type = if (mItem!!.l1 == 4) {
            "loops/webp"
        } else if (mItem.l1 == 2 || mItem.l2 == 2 || mItem.l3 == 2) {
            "pixel4d/webp"
        } else {
            "parallax/webp"
        }
        // Example: l1 = 2 gives "$serverUrl/pixel4d/webp/blue_sky_big2.webp".
        return "$serverUrl/$type/$fname"
    }


}
