/*
 * Loads ringtone lists from the server on a coroutine tied to the view's lifecycle and shows them
 * through RingtoneListAdapter. The adapter plays the ringtones and reports finished downloads back
 * through onDownloaded. In menu mode, the category grid calls onCategorySelected, which stores the
 * choice on Main and reloads. In search mode, a receiver registered between onStart and onStop
 * reloads for each term it receives. Every load stops playback and cancels the previous request,
 * so only the latest answer fills the shared items list.
 */
package mirilor.com.grubl.live.wallpapers3d.ringtones

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities
import mirilor.com.grubl.live.wallpapers3d.data.CatItem
import mirilor.com.grubl.live.wallpapers3d.data.RingToneListItem
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

/**
 * The ringtones screen: a grid of categories over the list of ringtones. From the menu it opens on
 * the category Main last chose (Popular, ringTonePop, at first; the others are ringTonesList for
 * their name); as a search page it lists ringTonesList for the search term, with no categories.
 * A tap plays or stops a ringtone; its download button downloads it (a locked one after a rewarded
 * ad, which the host shows as Listener) and sets it as the phone's ringtone.
 */
class Ringtones : Fragment(), Categories.OnListFragmentInteractionListener, RingtoneDownloadCallback {

    /** The host: shows a rewarded ad, whose reward it hands to RewardAdManager. */
    interface Listener {
        fun onRingtoneAdRequested()
    }

    /**
     * The adapter holds this same list, so load changes its contents in place and never replaces
     * it.
     */
    private val items: MutableList<RingToneListItem> = mutableListOf()
    /**
     * Set only in menu mode; its order matches the index that Main stores.
     */
    private var categories: List<CatItem> = emptyList()
    private var adapter: RingtoneListAdapter? = null
    private var loading: ProgressBar? = null
    /**
     * The request in progress, kept so that a newer load can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ringtones, container, false)
        loading = view.findViewById(R.id.ringtone_loading)
        val list = view.findViewById<RecyclerView>(R.id.ringtone_list)
        list.layoutManager = LinearLayoutManager(context)
        // A row changes in place: a new holder for the change would recycle the old one, and with it
        // cancel the download that the row has just started after its ad.
        (list.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The adapter is given this fragment's own items list and reports finished downloads back
        // to this fragment.
        adapter = RingtoneListAdapter(requireActivity(), items, this, 0, null)
        list.adapter = adapter
        val categoryList = view.findViewById<RecyclerView>(R.id.ringtone_categories)
        // Search mode hides the categories and loads the term from the arguments right away.
        if (requireArguments().getBoolean(ARG_SEARCH)) {
            categoryList.visibility = View.GONE
            load(Servers.getRingTonesListUrl(), requireArguments().getString(ARG_QUERY))
        } else {
            categories = listOf(
                CatItem("Popular", "", getString(R.string.ringtones_popular), "", R.mipmap.recent),
                CatItem("Music", "", getString(R.string.music), "", R.mipmap.music),
                CatItem("Funny", "", getString(R.string.ringtones_funny), "", R.mipmap.ring_funny),
                CatItem("Effects", "", getString(R.string.ringtones_effects), "", R.mipmap.ring_effects)
            )
            categoryList.layoutManager = GridLayoutManager(context, 2)
            categoryList.adapter = CategoryAdapter(categories, this)
            // Reopens the category that Main remembered; an index outside the list, or a host that
            // is not Main, falls back to Popular. Example: ringtoneIndex 3 opens Effects, while -1
            // or 7 opens Popular.
            onCategorySelected(categories.getOrElse((activity as? Main)?.ringtoneIndex ?: 0) { categories[0] })
        }
        return view
    }

    /** As a search page it follows a new term that SearchResultsFragment broadcasts. */
    private val queryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a query extra is ignored.
            intent.getStringExtra("query")?.let { load(Servers.getRingTonesListUrl(), it) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only search pages listen, and the receiver is not exported, so broadcasts from other
        // apps do not reach it.
        if (requireArguments().getBoolean(ARG_SEARCH)) ContextCompat.registerReceiver(requireContext(), queryReceiver, IntentFilter("grubl.query"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        // Checks the same argument as onStart, so every registration is paired with an
        // unregistration.
        if (requireArguments().getBoolean(ARG_SEARCH)) requireContext().unregisterReceiver(queryReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen stops any ringtone that is playing.
        stopPlayback()
    }

    fun stopPlayback() {
        adapter?.stopRingtone()
    }

    /**
     * The index is stored on Main before loading, so reopening the screen returns to this
     * category; indexOf returns -1 for an item that is not in the list, and the restore above
     * turns that into Popular.
     */
    override fun onCategorySelected(catItem: CatItem) {
        (activity as? Main)?.setSelectedIndex(categories.indexOf(catItem))
        // Popular has its own endpoint and sends no search field; any other category name is sent
        // as searchField.
        if (catItem.name == "Popular") load(Servers.getRingTonePopUrl(), null)
        else load(Servers.getRingTonesListUrl(), catItem.name)
    }

    /**
     * Lists what the endpoint answers: a JSON array of RingToneListItem, for this app (mPackage,
     * key) and, for ringTonesList, the category or search term (searchField).
     */
    private fun load(endpoint: String, searchField: String?) {
        // Stops playback first, because the rows that are playing are about to be replaced.
        stopPlayback()
        // When the cancelled job's request returns, withContext does not resume it, so an older
        // answer never overwrites a newer list.
        loadJob?.cancel()
        loading?.visibility = View.VISIBLE
        val packageName = requireContext().packageName
        // Destroying the view cancels this coroutine, so the UI updates below never run against a
        // view that is gone.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            // 0 means no error, 1 a network failure, and 2 a non-200 status or JSON that cannot be
            // parsed; the value picks the toast text.
            var error = 0
            val result = withContext(Dispatchers.IO) {
                try {
                    // endpoint and query are joined as they are, so the endpoint must already end
                    // with the character that starts the query string.
                    var query = "mPackage=" + URLEncoder.encode(packageName, "UTF-8") + "&key=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8")
                    if (searchField != null) query += "&searchField=" + URLEncoder.encode(searchField, "UTF-8")
                    val connection = URL(endpoint + query).openConnection() as HttpsURLConnection
                    connection.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                    // A connection that takes longer than 5000 ms throws a timeout, which is an
                    // IOException and so gives error 1.
                    connection.connectTimeout = 5000
                    // Any status other than 200 counts as error 2.
                    if (connection.responseCode == 200) {
                        val json = connection.inputStream.bufferedReader().use { it.readText() }
                        // A JSON null body parses to null and becomes an empty list, so the screen
                        // is cleared and no error is shown.
                        Gson().fromJson<List<RingToneListItem>>(json, object : TypeToken<List<RingToneListItem>>() {}.type) ?: emptyList()
                    } else {
                        error = 2
                        null
                    }
                } catch (e: IOException) {
                    // Connection failures and timeouts give error 1.
                    error = 1
                    null
                } catch (e: JsonParseException) {
                    error = 2
                    null
                }
            }
            // withContext returns to the launching dispatcher, so this runs on the main thread.
            loading?.visibility = View.INVISIBLE
            if (result != null) {
                // Changed in place, not reassigned, because the adapter reads this same list.
                items.clear()
                items.addAll(result)
                adapter?.notifyDataSetChanged()
            } else {
                // On failure, the previous list stays on screen.
                MyToast().show(requireContext(), Utilities.Common.getStringForError(error, requireContext()), MyToast.ToastType.ERROR)
            }
        }
    }

    /** A downloaded ringtone becomes the phone's ringtone, once the app may write the settings. */
    override fun onDownloaded(item: RingToneListItem, status: Int, bytes: ByteArray, uri: Uri) {
        // The download can end after the fragment has left its host, and then there is nothing to
        // report.
        val context = context ?: return
        if (status != 0) {
            MyToast().show(context, Utilities.Common.getStringForError(status, context), MyToast.ToastType.ERROR)
        } else if (Settings.System.canWrite(context)) {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri)
            MyToast().show(context, getString(R.string.ringtone_set, item.rName), MyToast.ToastType.INFO)
        } else {
            MyToast().show(context, getString(R.string.ringtone_allow_settings), MyToast.ToastType.INFO)
            // Opens the system page for this app's write-settings grant; on this path the ringtone
            // is not set.
            startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.packageName)))
        }
    }

    companion object {
        private const val ARG_SEARCH = "is-search"
        private const val ARG_QUERY = "search"
        private const val ARG_ADS_TYPE = "ads-type"

        /**
         * query is used only in search mode; adsType is stored in the arguments as given.
         */
        fun newInstance(isSearch: Boolean, query: String, adsType: String) =
            Ringtones().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_SEARCH, isSearch)
                    putString(ARG_QUERY, query)
                    putString(ARG_ADS_TYPE, adsType)
                }
            }
    }
}
