/*
 * Shows AI wallpaper thumbnails in a grid and fills the grid page by page from a list service,
 * asking for more as the user scrolls near the end. The init block hooks a scroll listener onto a
 * GridLayoutManager and asks for the first page. loadNextPage sets the loading flag and calls
 * downloadData, which runs fetchWallpapers on the IO dispatcher. Back on the main thread,
 * downloadData appends the page kept in lastPage and notifies the inserted range. The loading and
 * endReached flags and the lastPage fields are shared by these steps and decide whether another
 * request goes out. search clears the list and restarts paging, and a page that returns for a
 * replaced query or offset is dropped and asked for again.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The adapter changes the caller's items list in place: search clears it and each fetched page is
 * appended to it. Paging only starts if recyclerView already has a GridLayoutManager when the
 * adapter is built; otherwise no page is ever requested.
 */
class GalleryRecyclerViewAdapter(
    private val items: MutableList<AiWallpaperItem>,
    private val listener: OnItemActionListener?,
    recyclerView: RecyclerView,
    private val searchString: String,
    private val nativeAds: List<NativeAd>?,
    private val activity: Activity,
    private val initialPosition: Int,
    private val apiKey: String?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Nothing in the class assigns this field, so every position reports the same view type and
     * onCreateViewHolder inflates one layout for all rows.
     */
    private var itemViewType = 0
    private var lastVisiblePosition = 0
    private var totalItemCount = 0

    /**
     * Set by loadNextPage and cleared when downloadData's coroutine resumes or fetchWallpapers
     * fails; while it is set, the scroll listener and search start no new request.
     */
    private var loading = false
    /**
     * Set when a 200 response holds no items, or after a failure unless checkNetwork reports no
     * network; loadNextPage then returns at once until search resets it.
     */
    private var endReached = false

    /**
     * fetchWallpapers writes these fields on the IO thread and downloadData reads them on the main
     * thread; a failure zeroes lastPageSize so an earlier page is not appended again.
     */
    private var lastPageSize = 0
    private var lastPage: List<AiWallpaperItem> = emptyList()
    private val currentPage = 1
    private var searchQuery: String = searchString
    /**
     * These preferences are read once, when the adapter is built.
     */
    private var unlockAll = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("unlock_all", false)
    private var isAdsFree = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("user_is_ads_free", false)
    private var isIntrusiveAdsFree =
        PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("user_is_intrusive_ads_free", false)

    /**
     * All rows share this one listener; it reads the item and position that onBindViewHolder
     * stored as view tags, so those tags must be set before a click arrives.
     */
    private val onItemClickListener = View.OnClickListener { view ->
        val item = view.getTag(R.id.item) as AiWallpaperItem
        val position = view.getTag(R.id.position) as Int

        listener?.onItemClicked(position, item)
    }

    private val showRewarded = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_rewarded", false)
    /**
     * With one 27-item page loaded, the last visible position 15 gives 27 <= 15 + 12, so scrolling
     * there asks for the next page.
     */
    private val prefetchDistance = 12

    init {
        if (recyclerView.layoutManager is GridLayoutManager) {
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            // Every position takes a single span.
            layoutManager.spanSizeLookup = SingleSpanSizeLookup()

            // Carga incremental: cuando el último elemento visible queda a menos
            // de `prefetchDistance` del total de elementos, pedimos la
            // siguiente página.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(view, dx, dy)
                    totalItemCount = layoutManager.itemCount
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

                    if (!loading && totalItemCount <= lastVisiblePosition + prefetchDistance) {
                        loadNextPage()
                    }
                }
            })

            // The first page is asked for at once, so the grid fills before any scroll.
            loadNextPage()
        }
    }

    private fun loadNextPage() {
        if (endReached) return
        loading = true
        listener?.onLoadStateChanged(0) // 0 - started
        // The offset is the count of items already shown, so a page starts right after them; with
        // 54 items, the request is limit 27 at offset 54.
        downloadData(
            apiKey.orEmpty(),
            searchQuery,
            27,
            items.size
        )
    }

    fun search(s: String?) {
        endReached = false
        listener?.onLoadStateChanged(0) // started
        // A null query becomes an empty string, and clearing items makes the next request's offset
        // 0.
        searchQuery = s ?: ""
        items.clear()
        notifyDataSetChanged()
        // A page still on its way is the old query's: when it comes, downloadData asks again.
        if (!loading) loadNextPage()
    }

    class SingleSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return 1
        }
    }

    interface OnItemActionListener {
        fun onLoadStateChanged(state: Int)
        fun onItemClicked(position: Int, item: AiWallpaperItem)
        fun onDataLoaded(data: String)
    }

    inner class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.small_iv)
        val progressView: SpinKitView = view.findViewById(R.id.spview)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only makes ItemViewHolder.
        val itemHolder = holder as ItemViewHolder
        val item = items[position]

        // The spinner is shown on each bind and hidden by either Glide callback; both return
        // false, so Glide still sets the image or the error drawable itself.
        itemHolder.progressView.visibility = View.VISIBLE
        Glide.with(activity)
            .load(buildThumbnailUrl(item))
            .timeout(30000)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    itemHolder.progressView.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    itemHolder.progressView.visibility = View.GONE
                    return false
                }
            })
            .error(ContextCompat.getDrawable(activity, R.drawable.error3))
            .into(itemHolder.thumbnail)

        // The position tag is the one at bind time, and the click listener reports that value.
        val localItemRef: View = itemHolder.view
        localItemRef.tag = item
        localItemRef.setTag(R.id.item, item)
        localItemRef.setTag(R.id.position, position)
        localItemRef.setOnClickListener(onItemClickListener)
    }

    override fun getItemViewType(position: Int): Int = itemViewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_ai_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Descarga una página desde el servidor API, la parsea y la añade a [items].
     */
    private fun downloadData(userKey: String, searchField: String, limit: Int, offset: Int) {
        // The request runs on IO; the list change with its notification, and the listener, run
        // back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                fetchWallpapers(userKey, searchField, limit, offset)
            }
            // loading is cleared before the check below so that the search call there can start a
            // new request.
            loading = false
            // The page of a query (or offset) that a search has since replaced is dropped, and the
            // search's own first page is asked for.
            if (searchField != searchQuery || offset != items.size) {
                search(searchQuery)
                return@launch
            }
            listener?.onLoadStateChanged(1) // completed
            // fetchWallpapers returns null on success, so onDataLoaded only receives error text.
            if (result != null) {
                listener?.onDataLoaded(result)
            }
            // After a failure or an empty page the size is 0 and nothing is inserted; with 27
            // items and a new 27-item page, positions 27 to 53 are announced.
            if (lastPageSize > 0) {
                items.addAll(lastPage)
                notifyItemRangeInserted(items.size - lastPageSize, lastPageSize)
            }
        }
    }

    /**
     * Hace la petición HTTP y devuelve un mensaje de error si procede
     * (o null si todo OK).
     */
    private fun fetchWallpapers(
        userKey: String,
        searchField: String,
        limit: Int,
        offset: Int
    ): String? {
        return try {
            // Each name and the key and search values are URL-encoded, while limit and offset are
            // appended as numbers; the query goes straight after Servers.getAilistLazyUrl() with
            // no separator added.
            val query = java.net.URLEncoder.encode("key", "UTF-8") + "=" +
                    java.net.URLEncoder.encode(userKey, "UTF-8") +
                    "&" + java.net.URLEncoder.encode("searchField", "UTF-8") + "=" +
                    java.net.URLEncoder.encode(searchField, "UTF-8") +
                    "&" + java.net.URLEncoder.encode("limit", "UTF-8") + "=" + limit +
                    "&" + java.net.URLEncoder.encode("offset", "UTF-8") + "=" + offset

            val url = URL(Servers.getAilistLazyUrl() + query)
            val connection = url.openConnection() as HttpURLConnection
            println("URL : ${connection.url}")
            // The lines are joined with nothing between them, so the body is parsed as one string
            // with its line breaks removed.
            val content = BufferedReader(InputStreamReader(connection.inputStream)).use {
                it.readLines().joinToString(separator = "")
            }

            // La respuesta puede venir envuelta (lista de cadenas JSON con "_id"
            // y "_source") o ser directamente un array de wallpapers.
            val newItems: List<AiWallpaperItem> = try {
                // First the wrapped form is tried: an array of strings, each a JSON object whose
                // _id becomes the item's id and whose _source holds the item fields, with seed
                // overwritten. If any step throws, the catch below parses the whole body as a
                // plain array of items.
                val list = ArrayList<AiWallpaperItem>()
                val type = object : TypeToken<List<String>>() {}.type
                val wrapped: List<String> = Gson().fromJson(content, type)
                for (s in wrapped) {
                    val source: JsonObject = Gson().fromJson(s, object : TypeToken<JsonObject>() {}.type)
                    val id = source["_id"].asLong

                    val main: JsonObject = source.getAsJsonObject("_source")
                    main.addProperty("id", id)
                    main.addProperty("seed", "")

                    val item: AiWallpaperItem = Gson().fromJson(
                        main,
                        object : TypeToken<AiWallpaperItem>() {}.type
                    )

                    list.add(item)
                }
                list
            } catch (e: Exception) {
                // An exception thrown here goes to the outer catch, which returns an error string
                // and zeroes lastPageSize.
                val type = object : TypeToken<List<AiWallpaperItem>>() {}.type
                Gson().fromJson(content, type)
            }

            lastPage = newItems
            lastPageSize = newItems.size
            // An empty page ends paging only when the status is 200.
            if (lastPageSize == 0 && connection.responseCode == 200) {
                endReached = true
            }
            null
        } catch (ex: Exception) {
            // Failures come back as text rather than being thrown; downloadData hands that text to
            // onDataLoaded.
            loading = false
            lastPageSize = 0
            when (ex) {
                is IOException, is SocketTimeoutException -> {
                    // SocketTimeoutException is an IOException, so both go through this branch.
                    // checkNetwork(5000) blocks on the IO thread; when it returns false,
                    // endReached stays false and a later scroll can retry, otherwise paging stops.
                    if (!Utilities().checkNetwork(5000)) {
                        Utilities.Common.getStringForError(1, activity)
                    } else {
                        endReached = true
                        Utilities.Common.getStringForError(2, activity)
                    }
                }

                else -> {
                    // Any other failure, such as a body neither parse form accepts, ends paging.
                    endReached = true
                    Utilities.Common.getStringForError(3, activity)
                }
            }
        }
    }

    private fun buildThumbnailUrl(item: AiWallpaperItem): String {
        // The thumbnail address uses only the item's filename.
        return "http://thumbs.example/generated/thmbs/${item.filename}"
    }
}
