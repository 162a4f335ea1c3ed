/*
 * Shows the wallpapers of one category in a grid. onCreateView first fills the list from the
 * preferences: the saved list for My Wallpapers, otherwise the JSON stored under the category
 * name. fetch then loads the list from the server on IO, stores the raw JSON under that name and
 * replaces the items on the main thread. The grid adapter places a native ad every few rows by
 * mapping adapter positions to item indexes. Search pages listen for query broadcasts while
 * started and fetch again under a new search_ name. Taps and long presses go to the host activity,
 * which must implement Listener.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.category

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.ErrorReporter
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The wallpapers of one category, colour, New Wallpapers or a search, in a grid, with a native ad
 * after every few rows (Main's adRowInterval); or My Wallpapers, from the saved list. A server list
 * is kept in the preferences under the category's name: it shows at once, the fetch replaces it,
 * and the preview pager reads it. A tap asks the host for the preview, a long press selects the
 * item (in My Wallpapers, to remove it).
 */
class InCategoryFragment : Fragment() {

    /**
     * A tap calls onCategoryItemClicked and then onWallpaperPreviewRequested, and a long press
     * calls onWallpaperItemSelected. index is the item's place in items, not its adapter position.
     */
    interface Listener {
        fun onWallpaperPreviewRequested(category: String, category_translated: String, index: Int, wallpaper: CategoryItem?)
        fun onWallpaperItemSelected(category: String, category_translated: String, index: Int, wallpaper: CategoryItem?)
        fun onCategoryItemClicked(wallpaper: CategoryItem?)
    }

    /**
     * The grid's span count; an ad row takes all of the spans.
     */
    private var columns = 3
    private var name = ""
    private var nameTranslated = ""
    /**
     * When true, the page uses the suggest endpoint and registers the query receiver.
     */
    private var isSearch = false
    /**
     * Not in the arguments bundle, so it holds only what newInstance set on this instance.
     */
    private var nativeAds: List<NativeAd> = emptyList()
    /**
     * The list the grid shows; fetch and removeWallpaper change it and then redraw the whole grid.
     */
    private val items: MutableList<CategoryItem> = mutableListOf()
    private var listener: Listener? = null
    /**
     * recycler and loading are cleared in onDestroyView, so a fetch that ends after that touches
     * no old views.
     */
    private var recycler: RecyclerView? = null
    private var loading: View? = null

    /** SearchResultsFragment broadcasts each new query. */
    private val queryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra("query")?.let {
                // name changes before the new fetch starts, so an earlier fetch still running sees
                // a different name and drops its result.
                name = "search_$it"
                fetch()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments, the page uses 3 columns, empty names and no search.
            columns = it.getInt(ARG_COLUMNS, 3)
            name = it.getString(ARG_NAME, "")
            nameTranslated = it.getString(ARG_NAME_TRANSLATED, "")
            isSearch = it.getBoolean(ARG_SEARCH)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement Listener; otherwise attaching throws.
        listener = context as? Listener ?: throw RuntimeException("$context must implement InCategoryFragment.Listener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_in_category, container, false)
        loading = view.findViewById(R.id.in_category_loading)
        // The ad interval comes from Main; any other host gives 0, which turns the ads off.
        val adapter = GridAdapter((activity as? Main)?.adRowInterval ?: 0)
        recycler = view.findViewById<RecyclerView>(R.id.in_category_list).also {
            it.layoutManager = GridLayoutManager(context, columns).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // An ad spans every column, so each ad sits on a line of its own.
                    override fun getSpanSize(position: Int) = if (adapter.isAd(position)) columns else 1
                }
            }
            it.adapter = adapter
        }
        // The stored list shows before the network answers. items is cleared first because the
        // fragment keeps the list when its view is made again.
        items.clear()
        items.addAll(itemsOf(requireContext(), name))
        adapter.notifyDataSetChanged()
        // My Wallpapers exists only in the preferences, so nothing is fetched for it.
        if (name != MY_WALLPAPERS) fetch()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Registered as not exported, so only broadcasts from this app arrive. The receiver exists
        // only for search pages, between onStart and onStop.
        if (isSearch) ContextCompat.registerReceiver(requireContext(), queryReceiver, IntentFilter("grubl.query"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        if (isSearch) requireContext().unregisterReceiver(queryReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recycler = null
        loading = null
    }

    /** Marks the saved item removed (the mark that the readers skip and a restore takes off). */
    fun removeWallpaper(themeName: String, index: Int) {
        val context = context ?: return
        val saved = savedWallpapers(context)
        // Every saved entry with that theme name is marked, for every account. Removing the prefix
        // before adding it keeps an item removed twice at a single "removed--".
        saved.filter { it.second.theme_name == themeName }.forEach {
            it.second.keywords = "removed--" + it.second.keywords.removePrefix("removed--")
        }
        // The whole list, marks included, is written back as (account, item) pairs, so a list of
        // the older kind is stored in the new form from the first removal on.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(MY_WALLPAPERS, Gson().toJson(saved, object : TypeToken<List<Pair<String, CategoryItem>>>() {}.type)).apply()
        // The tapped index is tried first; if that slot now holds another theme, every item with
        // the name is removed instead.
        if (items.getOrNull(index)?.theme_name == themeName) items.removeAt(index) else items.removeAll { it.theme_name == themeName }
        recycler?.adapter?.notifyDataSetChanged()
    }

    /**
     * Picks the endpoint from the kind of page, loads it on IO, then on the main thread either
     * replaces items or shows an error toast.
     */
    private fun fetch() {
        val activity = activity ?: return
        val query = "mPackage=" + enc(activity.packageName) + "&key=" + enc("YOUR_API_KEY")
        val url = when {
            // The search text is name without its search_ prefix, so search_cats sends
            // search=cats.
            isSearch -> Servers.getSuggestUrl() + query + "&search=" + enc(name.removePrefix("search_"))
            name == NEW_WALLPAPERS -> Servers.getNewItemsUrl() + query
            else -> Servers.getList5Url() + query + "&category=" + enc(name)
        }
        // forName fixes the name this request is for; after the load it is compared with name,
        // which a new query may have changed.
        val forName = name
        loading?.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.Main).launch {
            // 0 for none, 1 when the network is down, 2 when the server or the data failed; a
            // non-zero value picks the toast text.
            var error = 0
            val fetched: List<CategoryItem>? = withContext(Dispatchers.IO) {
                try {
                    val connection = URL(url).openConnection() as HttpsURLConnection
                    connection.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                    connection.connectTimeout = 15000
                    connection.readTimeout = 30000
                    val data = connection.inputStream.bufferedReader().use { it.readText() }
                    // Only text that Gson parses is stored, so itemsOf can read back whatever this
                    // writes. Text that does not parse sets error 2.
                    parse(data)?.also {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(forName, data).apply()
                    }.also { if (it == null) error = 2 }
                } catch (e: IOException) {
                    // An IOException is logged and reported as 2 when checkNetwork(5000) returns
                    // true, and reported as 1 without logging when it returns false.
                    error = if (Utilities().checkNetwork(5000)) 2.also { ErrorReporter().log(e) } else 1
                    null
                }
            }
            // loading is null after onDestroyView, so hiding it is then a no-op.
            loading?.visibility = View.INVISIBLE
            // Drops the result when the page has moved on to another query or its views are gone.
            if (forName != name || recycler == null) return@launch
            if (fetched != null) {
                items.clear()
                items.addAll(fetched)
                recycler?.adapter?.notifyDataSetChanged()
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                MyToast().show(activity, Utilities.Common.getStringForError(error, activity), MyToast.ToastType.ERROR)
            }
        }
    }

    /** Wallpaper cells, and after every interval rows of them a native ad across the grid. */
    private inner class GridAdapter(interval: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The number of items between two ads: interval rows of columns each, so interval 2 with 3
         * columns gives 6.
         */
        private val block = interval * columns
        // Main keeps loading into its list; the grid keeps the ads that had come when it opened.
        private val ads = nativeAds.toList()

        /**
         * Ads show only with a positive interval and at least one loaded ad.
         */
        private fun adsShown() = block > 0 && ads.isNotEmpty()

        /**
         * With block 6, every seventh position is an ad: positions 6, 13, 20 and so on, counting
         * from 0.
         */
        fun isAd(position: Int) = adsShown() && (position + 1) % (block + 1) == 0

        /**
         * Subtracts the ads placed before the position. With block 6, position 8 has one ad (at 6)
         * before it and maps to item 7.
         */
        private fun indexOf(position: Int) = if (adsShown()) position - position / (block + 1) else position

        /**
         * Adds one ad after each full block that has an item after it, so the grid never ends on
         * an ad. With block 6, 6 items give 6 positions, 7 give 8 (ad at 6), and 13 give 15 (ads
         * at 6 and 13).
         */
        override fun getItemCount() = if (adsShown() && items.isNotEmpty()) items.size + (items.size - 1) / block else items.size

        /**
         * Type 1 inflates native_ad_card, whose root must be a NativeAdView for the cast in
         * onBindViewHolder.
         */
        override fun getItemViewType(position: Int) = if (isAd(position)) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = if (viewType == 1) inflater.inflate(R.layout.native_ad_card, parent, false)
            else inflater.inflate(R.layout.in_category_item, parent, false)
            // A bare holder: views are looked up again on every bind.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            if (isAd(position)) {
                // Ad slot n (position / (block + 1)) shows ads[n % ads.size], so with 2 ads the
                // slots 0, 1 and 2 show ads 0, 1 and 0.
                bindNativeAd(view as NativeAdView, ads[(position / (block + 1)) % ads.size])
                return
            }
            val index = indexOf(position)
            // The listeners below capture index and item, so a tap reports them as they were at
            // bind time.
            val item = items[index]
            view.findViewById<TextView>(R.id.in_category_title).text = item.theme_name
            // Glide loads the server preview that imageUrl names into the cell.
            Glide.with(view).load(imageUrl(item)).into(view.findViewById<ImageView>(R.id.in_category_image))
            view.setOnClickListener {
                listener?.onCategoryItemClicked(item)
                listener?.onWallpaperPreviewRequested(name, nameTranslated, index, item)
            }
            view.setOnLongClickListener {
                listener?.onWallpaperItemSelected(name, nameTranslated, index, item)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }

    companion object {
        /**
         * Also the preference key under which the saved list is stored.
         */
        const val MY_WALLPAPERS = "My Wallpapers"
        const val NEW_WALLPAPERS = "New Wallpapers"
        private const val ARG_COLUMNS = "column-count"
        private const val ARG_NAME = "cat-name"
        private const val ARG_NAME_TRANSLATED = "cat-name-translated"
        private const val ARG_SEARCH = "is-search"
        private const val ARG_ADS_TYPE = "ads-type"

        /** nativeAds stay a plain field, like the other fragments' ad lists. */
        fun newInstance(columns: Int, name: String, nameTranslated: String, nativeAds: MutableList<NativeAd>) =
            InCategoryFragment().apply {
                // Keeps the caller's list; GridAdapter copies it when the view is made.
                this.nativeAds = nativeAds
                arguments = Bundle().apply {
                    putInt(ARG_COLUMNS, columns)
                    putString(ARG_NAME, name)
                    putString(ARG_NAME_TRANSLATED, nameTranslated)
                }
            }

        /** The search page: name is "search_" and the query, answered by the suggest endpoint. */
        fun newInstance(isSearch: Boolean, columns: Int, name: String, nameTranslated: String, adsType: String) =
            InCategoryFragment().apply {
                // Sets no ads, so nativeAds stays empty and a search grid shows none.
                arguments = Bundle().apply {
                    putBoolean(ARG_SEARCH, isSearch)
                    putInt(ARG_COLUMNS, columns)
                    putString(ARG_NAME, name)
                    putString(ARG_NAME_TRANSLATED, nameTranslated)
                    putString(ARG_ADS_TYPE, adsType)
                }
            }

        /** My Wallpapers as stored: (account, item) pairs, or the older plain list under an empty account. */
        fun savedWallpapers(context: Context): MutableList<Pair<String, CategoryItem>> {
            // A missing key and an empty value both give an empty list.
            val json = PreferenceManager.getDefaultSharedPreferences(context).getString(MY_WALLPAPERS, "")
            if (json.isNullOrEmpty()) return mutableListOf()
            return try {
                // Gson leaves a pair empty when the list is of the older kind.
                Gson().fromJson<MutableList<Pair<String, CategoryItem>>>(json, object : TypeToken<MutableList<Pair<String, CategoryItem>>>() {}.type)
                    .onEach { (it.second as CategoryItem?) ?: throw IllegalStateException("old list") }
            } catch (e: Exception) {
                // If this parse also fails, its exception leaves savedWallpapers.
                Gson().fromJson<List<CategoryItem>>(json, object : TypeToken<List<CategoryItem>>() {}.type).map { Pair("", it) }.toMutableList()
            }
        }

        /** The items a category shows: My Wallpapers less the removed ones, else its stored list. */
        fun itemsOf(context: Context, category: String): List<CategoryItem> =
            if (category == MY_WALLPAPERS) savedWallpapers(context).map { it.second }.filter { !it.keywords.startsWith("removed--") }
            else parse(PreferenceManager.getDefaultSharedPreferences(context).getString(category, "")) ?: emptyList()

        /**
         * Any Gson error becomes null, and Gson also returns null for null or empty input.
         */
        private fun parse(json: String?): List<CategoryItem>? = try {
            Gson().fromJson<List<CategoryItem>>(json, object : TypeToken<List<CategoryItem>>() {}.type)
        } catch (e: Exception) {
            null
        }

        /**
         * Form encoding in UTF-8, where a space becomes +, so "sci fi" is sent as sci+fi.
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /** The preview image, as the featured row names it. */
        private fun imageUrl(item: CategoryItem): String {
            // Loops (l1 4) are checked first; otherwise any kind 2 layer means pixel4d, and the
            // item's type plays no part. "Blue Sky" with l2 = 2 gives
            // .../pixel4d/webp/blue_sky_big.webp.
            val folder = if (item.l1 == 4) "loops/webp" else if (item.l1 == 2 || item.l2 == 2 || item.l3 == 2) "pixel4d/webp" else "parallax/webp"
            return Servers.getHttpsBaseUrl() + "/" + folder + "/" + item.theme_name.lowercase(Locale.ROOT).replace(" ", "_") + "_big.webp"
        }

        /** A native ad in its card: headline, body and call to action. */
        fun bindNativeAd(view: NativeAdView, ad: NativeAd) {
            // Each text view is registered with the NativeAdView before setNativeAd is called.
            view.headlineView = view.findViewById<TextView>(R.id.ad_headline).also { it.text = ad.headline }
            view.bodyView = view.findViewById<TextView>(R.id.ad_body).also { it.text = ad.body }
            view.callToActionView = view.findViewById<TextView>(R.id.ad_call_to_action).also { it.text = ad.callToAction }
            view.setNativeAd(ad)
        }
    }
}
