/*
 * Shows a paged list of wallpaper items in a RecyclerView, with a native ad in every seventh slot
 * unless one of three stored preferences turns ads off. Construction attaches a scroll listener
 * and loads the first page at once. Later pages load when the last visible slot comes within
 * twelve of the end. Each page is fetched over HTTP on a background dispatcher and parked in
 * lastPage and lastInsertedCount, then appended to mItems on the main thread with a full refresh.
 * The isLoading flag, shared by the scroll listener and the download coroutine, keeps scrolling
 * from starting a request while one is running.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.JsonObject

import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities
import mirilor.com.grubl.live.wallpapers3d.data.AiWallpaperItem

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import log.Logger

/**
 * The adapter grows mItems itself: each loaded page is appended to it, and its size is the offset
 * of the next request. nativeAds may be null or shorter than the number of ad slots.
 */
class GalleryBigRecyclerViewAdapter(
    private val mItems: MutableList<AiWallpaperItem>,
    private val listener: AdapterListener?,
    recyclerView: RecyclerView,
    private val searchString: String,
    private val nativeAds: List<NativeAd>?,
    private val mActivity: Activity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids: AD_TYPE slots hold a native ad and ITEM_TYPE slots a wallpaper;
     * getItemViewType and onCreateViewHolder must agree on them.
     */
    private val AD_TYPE = 1
    private var ITEM_TYPE = 0

    /**
     * Size and contents of the most recently fetched page, written by fetchItems on a background
     * thread and read on the main thread after withContext returns; zero means there is nothing to
     * append.
     */
    private var lastInsertedCount = 0
    private var lastPage: List<AiWallpaperItem> = emptyList()
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    /**
     * True from requestNextPage until the download coroutine finishes; the scroll listener checks
     * it so scrolling does not start overlapping requests.
     */
    private var isLoading = false
    private var query = searchString
    /**
     * The three ad flags are read once at construction, and if any is true there are no ad slots
     * and positions equal item indices; changed preferences take effect only for a new adapter.
     */
    private var unlockAll: Boolean = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("unlock_all", false)
    private var adsFree: Boolean = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("user_is_ads_free", false)
    private var intrusiveAdsFree: Boolean = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("user_is_intrusive_ads_free", false)


    private val onItemClickListener = View.OnClickListener { view -> handleItemClick(view) }


    private val showRewarded: Boolean = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("show_rewarded", false)
    /**
     * Number of slots before the end at which the next page is requested. Example: with 40 slots
     * and the last visible at position 28, 40 <= 28 + 12 triggers a load.
     */
    private val prefetchDistance = 12

    /**
     * Reads the keyed tags set in onBindViewHolder; the position passed on is the adapter slot,
     * which counts ad slots, not the index in mItems.
     */
    private fun handleItemClick(view: View) {
        val item = view.getTag(R.id.item) as AiWallpaperItem
        val position = view.getTag(R.id.position) as Int
        listener?.onItemClick(position, item)
    }

    init {
        // The RecyclerView must already have a CustomScrollLayoutManager set, or this cast throws.
        val linearLayoutManager = recyclerView.getLayoutManager() as CustomScrollLayoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                // Load the next page once the end of the list comes within reach
                if (!isLoading && totalItemCount <= lastVisibleItem + prefetchDistance) {
                    requestNextPage()
                }
            }
        })
        // The first page is requested right away, before any scrolling.
        requestNextPage()
    }

    /**
     * Asks for 27 items starting at the number already loaded, so the offset counts wallpapers
     * only, never ad slots; the empty key and the fixed query go with every request.
     */
    private fun requestNextPage() {
        isLoading = true
        listener?.onLoadingStateChanged(0)
        downloadDataBlockingLazy("", query, 27, mItems.size)
    }


    /**
     * With ads, one ad slot is added per six items. Example: 12 items give 14 slots, with ads at
     * positions 6 and 13.
     */
    override fun getItemCount(): Int {
        return if (adsFree || intrusiveAdsFree || unlockAll) {
            mItems.size
        } else {
            mItems.size + mItems.size / 6
        }
    }

    // Every seventh slot holds a native ad unless ads are switched off
    override fun getItemViewType(position: Int): Int {
        return if (adsFree || intrusiveAdsFree || unlockAll) {
            ITEM_TYPE
        } else if ((position + 1) % 7 == 0 && position > 0) {
            AD_TYPE
        } else ITEM_TYPE

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == AD_TYPE) {
            var nativeAd: NativeAd? = null
            val nAds = nativeAds
            if (nAds != null) {
                // Slot 6 uses ad 0, slot 13 uses ad 1, and so on; when the list runs short the
                // first ad is reused, and with no ads at all the slot collapses to zero height.
                val adIndex = position / 7
                nativeAd = if (nAds.size > adIndex) nAds[adIndex] else if (nAds.isNotEmpty()) nAds[0] else null
            }

            val adHolder = holder as AdViewHolder
            if (nativeAd != null) {
                populateNativeAdView(adHolder, nativeAd)
            } else {
                adHolder.itemView.layoutParams.height = 0
            }
        } else {
            val h = holder as ItemViewHolder
            // Subtracts the ad slots before this position. Example: position 12 has one ad slot
            // (6) before it, so it shows item 11.
            val realpos = if (adsFree || intrusiveAdsFree || unlockAll) position else position - position / 7
            // Clamps to the last item so a position past the end cannot index out of range.
            val arrayPos = if (realpos >= mItems.size) mItems.size - 1 else realpos
            val item = mItems[arrayPos]
            h.themeNameText.text = item.getDescription()
            h.styleText.text = item.getExtra()
            h.loadingView.visibility = View.VISIBLE
            // The spinner is shown before each load and hidden by ImageLoadListener on success or
            // failure; a failed or timed-out load (30 s) shows the error3 drawable.
            Glide.with(mActivity)
                .load(buildImageUrl(item))
                .timeout(30000)
                .listener(ImageLoadListener(h))
                .error(ContextCompat.getDrawable(mActivity, R.drawable.error3))
                .into(h.imageView)

            // The unkeyed tag holds the item as well; handleItemClick reads only the keyed item
            // and position tags.
            h.rootView.setTag(item)
            h.rootView.setTag(R.id.item, item)
            h.rootView.setTag(R.id.position, position)
            h.rootView.setOnClickListener(onItemClickListener)

        }
    }


    /**
     * Wraps the CardView from onCreateViewHolder. Its children are replaced by the ad layout,
     * whose first child must be a NativeAdView, and the asset views are looked up once here for
     * reuse on every bind.
     */
    inner class AdViewHolder(parent: CardView) : RecyclerView.ViewHolder(parent) {
        var adContainer: CardView
        var nativeAdView: NativeAdView?
        var appIconView: ImageView?
        var headlineView: TextView?
        var advertiserView: TextView?
        var starRatingBar: RatingBar?
        var bodyView: TextView?
        var mediaView: MediaView?
        var priceView: TextView?
        var storeView: TextView?
        var socialView: TextView?
        var callToActionButton: Button?

        init {
            adContainer = parent

            // Each log line reports the milliseconds elapsed since t at that stage of setup.
            val t = System.currentTimeMillis()
            Logger.log("AdHolder init 1 -- type: ad, cost: " + (System.currentTimeMillis() - t))
            adContainer.removeAllViews()
            LayoutInflater.from(mActivity)
                .inflate(R.layout.ad_unified_big_performance, adContainer, true)

            nativeAdView = adContainer[0] as NativeAdView
            Logger.log("AdHolder init 2 -- type: ad, cost: " + (System.currentTimeMillis() - t))
            appIconView = nativeAdView!!.findViewById(R.id.ad_app_icon)
            headlineView = nativeAdView!!.findViewById(R.id.ad_headline)
            advertiserView = nativeAdView!!.findViewById(R.id.ad_advertiser)
            starRatingBar = nativeAdView!!.findViewById(R.id.ad_stars)
            bodyView = nativeAdView!!.findViewById(R.id.ad_body)
            mediaView = nativeAdView!!.findViewById(R.id.ad_media)
            priceView = nativeAdView!!.findViewById(R.id.ad_price)
            storeView = nativeAdView!!.findViewById(R.id.ad_store)
            socialView = nativeAdView!!.findViewById(R.id.fb_social)
            callToActionButton = nativeAdView!!.findViewById(R.id.ad_call_to_action)
            Logger.log("AdHolder init total -- type: ad, cost: " + (System.currentTimeMillis() - t))
        }
    }


    /**
     * Registers each asset view with the NativeAdView, fills or hides it from the ad's fields, and
     * calls setNativeAd last so the ad is attached only after all assets are assigned.
     */
    private fun populateNativeAdView(adHolder: AdViewHolder, nativeAd: NativeAd) {
        adHolder.nativeAdView?.iconView = adHolder.appIconView
        adHolder.nativeAdView?.headlineView = adHolder.headlineView
        adHolder.nativeAdView?.advertiserView = adHolder.advertiserView
        adHolder.nativeAdView?.starRatingView = adHolder.starRatingBar
        adHolder.nativeAdView?.storeView = adHolder.storeView
        adHolder.nativeAdView?.bodyView = adHolder.bodyView
        adHolder.nativeAdView?.mediaView = adHolder.mediaView
        adHolder.nativeAdView?.priceView = adHolder.priceView
        adHolder.nativeAdView?.callToActionView = adHolder.callToActionButton



        // Social context text comes from the ad's extras; when the key is present with empty text,
        // the view is collapsed to zero height and removed from layout.
        val bundle = nativeAd.extras
        if (bundle?.containsKey("social_context")!!) {
            val social = bundle.getString("social_context")
            if (!social.isNullOrEmpty()) {
                adHolder.socialView?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                adHolder.socialView?.visibility = View.VISIBLE
                adHolder.socialView?.text = social
            } else {
                adHolder.socialView?.layoutParams?.height = 0
                adHolder.socialView?.visibility = View.GONE
            }
        }
        if (nativeAd.icon != null) {
            adHolder.appIconView?.setImageDrawable(nativeAd.icon?.drawable)
        } else {
            // A missing icon also gets zero width so it takes no horizontal space, while the other
            // missing assets are only made invisible and keep their space.
            adHolder.appIconView?.layoutParams?.width = 0
            adHolder.appIconView?.visibility = View.INVISIBLE

        }

        if (nativeAd.headline != null) {
            adHolder.headlineView?.text = nativeAd.headline
        } else adHolder.headlineView?.visibility = View.INVISIBLE

        if (nativeAd.advertiser != null) {
            adHolder.advertiserView?.text = nativeAd.advertiser
        } else adHolder.advertiserView?.visibility = View.INVISIBLE

        if (nativeAd.starRating != null) {
            adHolder.starRatingBar?.visibility = View.VISIBLE
            adHolder.starRatingBar?.rating = nativeAd.starRating?.toFloat()!!
        } else adHolder.starRatingBar?.visibility = View.INVISIBLE

        if (nativeAd.store != null) {
            adHolder.storeView?.text = nativeAd.store
            adHolder.storeView?.visibility = View.VISIBLE
        } else adHolder.storeView?.visibility = View.INVISIBLE

        if (nativeAd.body != null) {
            adHolder.bodyView?.text = nativeAd.body
        } else adHolder.bodyView?.visibility = View.INVISIBLE

        if (nativeAd.mediaContent != null) {
            nativeAd.mediaContent?.let { adHolder.mediaView?.setMediaContent(it) }
        } else adHolder.mediaView?.visibility = View.INVISIBLE

        // An empty price string is treated the same as a missing price.
        if (nativeAd.price != null && nativeAd.price != "") {
            adHolder.priceView?.text = nativeAd.price
        } else adHolder.priceView?.visibility = View.INVISIBLE

        if (nativeAd.callToAction != null) {
            adHolder.callToActionButton?.text = nativeAd.callToAction
        } else adHolder.callToActionButton?.visibility = View.INVISIBLE

        adHolder.nativeAdView?.setNativeAd(nativeAd)

    }

    /**
     * Ad slots get a CardView parent for AdViewHolder, and item slots return early from the else
     * branch; the no_ad tag marks which kind each view is.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder = if (viewType == AD_TYPE) {
            val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_unified_parent_big, parent, false) as CardView
            view.setTag(R.id.no_ad, false)
            AdViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_ai_list_big_item, parent, false)
            view.setTag(R.id.no_ad, true)
            return ItemViewHolder(view)
        }
        return holder
    }

    /**
     * Looks up the item layout's views once per holder, so binding only sets text and images.
     */
    inner class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val rootView: View = mView
        val imageView: ImageView = mView.findViewById<ImageView>(R.id.big_iv)
        val loadingView: SpinKitView = mView.findViewById(R.id.loading)
        val styleText: TextView = mView.findViewById(R.id.style_tv)
        val themeNameText: TextView = mView.findViewById(R.id.theme_name)
    }

    /**
     * Callbacks for the host: load progress, clicks (with the adapter slot, ads included) and the
     * error text produced by fetchItems.
     */
    interface AdapterListener {
        // 0 when a page starts loading, 1 when it has finished
        fun onLoadingStateChanged(state: Int)
        fun onItemClick(position: Int, item: AiWallpaperItem)
        fun onError(message: String)
    }

    /**
     * Appends the item's file name as is to a fixed base path; Glide loads this URL.
     */
    private fun buildImageUrl(item: AiWallpaperItem): String {
        return "http://images.example/generated/" + item.getFilename()
    }

    /**
     * Both callbacks only hide the spinner and return false, so Glide still applies the loaded
     * image or the error drawable itself.
     */
    class ImageLoadListener(private val holder: ItemViewHolder) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            holder.loadingView.setVisibility(View.GONE)
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            holder.loadingView.setVisibility(View.GONE)
            return false
        }
    }

    /**
     * Runs fetchItems on the Default dispatcher and resumes on Main, where it clears isLoading,
     * reports state 1, passes on any error and then appends the stored page. A failed or empty
     * page leaves lastInsertedCount at 0, so nothing is appended and the next scroll can retry.
     */
    private fun downloadDataBlockingLazy(key: String, searchField: String, limit: Int, offset: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            val mError = withContext(Dispatchers.Default) { fetchItems(key, searchField, limit, offset) }
            isLoading = false
            listener?.onLoadingStateChanged(1)
            if (mError != null) {
                listener?.onError(mError)
            }
            if (lastInsertedCount > 0) {
                mItems.addAll(lastPage)
                // The whole data set is refreshed because appending items also changes how many ad
                // slots there are.
                notifyDataSetChanged()
            }
        }
    }

    // Returns an error message, or null when the page was loaded
    private suspend fun fetchItems(key: String, searchField: String, limit: Int, offset: Int): String? {
        // Parameters are URL-encoded and appended right after the base URL, with no separator
        // added here; limit and offset are plain integers.
        try {
            var parameters = URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8")
            parameters += "&" + URLEncoder.encode("searchField", "UTF-8") + "=" + URLEncoder.encode(searchField, "UTF-8")
            parameters += "&" + URLEncoder.encode("limit", "UTF-8") + "=" + limit
            parameters += "&" + URLEncoder.encode("offset", "UTF-8") + "=" + offset
            val url = URL(Servers.getAilistLazyUrl() + parameters)
            val resp = url.openConnection() as HttpURLConnection
            println("URL : " + resp.url)

            // Body lines are joined without line breaks before parsing.
            BufferedReader(InputStreamReader(resp.inputStream)).use { out ->
                var line: String?
                val response = StringBuffer()
                while (out.readLine().also { line = it } != null) {
                    response.append(line)
                }
                out.close()

                val rspList = ArrayList<AiWallpaperItem>()
                var responseList: List<AiWallpaperItem> = rspList
                // First tries a body that is a JSON array of strings. Each string is a JSON object
                // whose _id (read as a long) is copied into its _source as id, and whose seed is
                // set to empty before _source becomes an item.
                try {
                    val sList: List<String> = Gson().fromJson(response.toString(), StringListTypeToken().type)
                    sList.forEach { sl ->
                        val jsonObject: JsonObject = Gson().fromJson(sl, JsonObjectTypeToken().type)
                        val desc = jsonObject.get("_id").asLong
                        val source = jsonObject.getAsJsonObject("_source")
                        source.addProperty("id", desc)
                        source.addProperty("seed", "")
                        val r: AiWallpaperItem = Gson().fromJson(source, AiWallpaperItemTypeToken().type)
                        rspList.add(r)
                    }
                } catch (e: Exception) {
                    // If any entry fails that format, the whole body is parsed again as a plain
                    // array of items and the items already built in rspList are dropped; if this
                    // parse also fails, the outer catch reports an error.
                    responseList = Gson().fromJson(response.toString(), AiWallpaperListTypeToken().type)
                }

                // Stored for the main-thread coroutine to append.
                lastPage = responseList
                lastInsertedCount = responseList.size
            }

        } catch (e: Exception) {
            isLoading = false
            lastInsertedCount = 0
            var errorText: String? = null
            e.printStackTrace()
            // On network failures, message 1 is chosen when a 5-second connectivity check fails
            // and message 2 when the network is reachable; any other failure, including unparsable
            // JSON, gets message 3.
            when (e) {
                is IOException, is SocketTimeoutException -> {
                    errorText = if (!Utilities().checkNetwork(5000)) {
                        Utilities.Common.getStringForError(1, mActivity)
                    } else {
                        Utilities.Common.getStringForError(2, mActivity)
                    }
                }
                else -> {
                    errorText = Utilities.Common.getStringForError(3, mActivity)
                }
            }
            return errorText
        }

        return null;
    }

    companion object

}
