/*
 * Shows wallpaper categories as a list or grid, a row of colors and a horizontal featured row, and
 * passes taps to the host activity through three listener interfaces that onAttach requires.
 * onCreate reads the column count and AI flag from arguments. Each onCreateView clears the lists,
 * refills them through loadCategories, attaches adapters and rebuilds the featured row from JSON
 * cached under the preference key "Best of the week". getFeatured downloads fresh featured JSON on
 * the IO dispatcher, swaps featuredItems on the main thread, caches the text and rebuilds the row
 * through postFeaturedResult. UI access goes through the nullable binding, so calls after
 * onDestroyView skip view work.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.categories

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import databinding.FragmentCategoriesBinding
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.ErrorReporter
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities
import mirilor.com.grubl.live.wallpapers3d.data.CatItem
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ColorItem
import mirilor.com.grubl.live.wallpapers3d.ringtones.CategoryAdapter
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [Categories.OnListFragmentInteractionListener]
 * interface.
 */
class Categories : Fragment() {

    /**
     * A value of 1 or less gives a vertical list in onCreateView; a larger value gives a grid with
     * that many columns.
     */
    private var columnCount: Int = 1
    /**
     * Decides whether loadCategories adds the "AI Dreams" entry; set from arguments, from the
     * "ai_enable" preference or by addAiDreamsItem.
     */
    private var aiEnabled: Boolean = false
    /**
     * Filled only by appending, so onCreateView clears it before each loadCategories call.
     */
    private val catItems: MutableList<CatItem> = mutableListOf()
    /**
     * Given to the featured adapter, replaced by both the cached restore and getFeatured, and
     * returned as is by getFeaturedItems.
     */
    private val featuredItems: MutableList<CategoryItem> = mutableListOf()
    private val colorItems: MutableList<ColorItem> = mutableListOf()
    /**
     * All three listeners are set in onAttach, which throws if the host lacks any of the
     * interfaces.
     */
    private var itemListener: OnListFragmentInteractionListener? = null
    private var colorListener: OnColorListListener? = null
    private var featuredListener: OnFeaturedListListener? = null
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentCategoriesBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, columnCount stays 1 and aiEnabled stays false, and no preference is
        // read here.
        arguments?.let {
            // getInt returns 0 for a missing key, which onCreateView treats the same as 1.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            aiEnabled = it.getBoolean(ARG_AI_ENABLE)
            // Only a false flag falls back to the stored preference; a true argument is kept.
            if (!aiEnabled) {
                val prefs = activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
                if (prefs != null)
                    aiEnabled = prefs.getBoolean("ai_enable", false)
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentCategoriesBinding.inflate(inflater,container,false)

        val view = binding?.root
            // The fragment object can outlive its view, so without these clears a recreated view
            // would show every category and color twice.
            catItems.clear()
            colorItems.clear()
            featuredItems.clear()
        loadCategories()

            // For example, 3 gives a GridLayoutManager with three spans, and 0 or 1 gives a
            // LinearLayoutManager.
            if (columnCount <= 1) {
                binding?.catRecycler?.layoutManager = LinearLayoutManager(context)
            } else {
                binding?.catRecycler?.layoutManager = GridLayoutManager(context, columnCount)
            }
        binding?.catRecycler?.setHasFixedSize(true)
        binding?.catRecycler?.isNestedScrollingEnabled = false
        binding?.catRecycler?.onFlingListener = null
            // The adapter is given catItems itself, which addAiDreamsItem later changes before
            // notifying.
            binding?.catRecycler?.adapter =  CategoryAdapter(catItems, itemListener)
        val adapter = binding?.catRecycler?.adapter
        adapter?.notifyDataSetChanged()
        binding?.colorRecycler?.adapter =  ColorAdapter(colorItems, colorListener)
        val cadapter = binding?.colorRecycler?.adapter
        cadapter?.notifyDataSetChanged()

        // restore featured items saved initial
        try {
            // On the first run the "" default makes Gson return null, so this block throws and the
            // empty catch leaves the row without an adapter until postFeaturedResult sets one.
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
            val json: String? = prefs.getString("Best of the week", "")
            val gson = Gson()
            val categories: List<CategoryItem> =
                gson.fromJson(json, object : TypeToken<List<CategoryItem?>?>() {}.type)
            featuredItems.clear()
            featuredItems.addAll(categories)
            binding?.featuredInclude?.featuredRecycler?.layoutManager =
                LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            binding?.featuredInclude?.featuredRecycler?.setHasFixedSize(true)
            binding?.featuredInclude?.featuredRecycler?.isNestedScrollingEnabled = false
            binding?.featuredInclude?.featuredRecycler?.onFlingListener = null
            // The preference key doubles as the untranslated category name, with
            // R.string.week_best as the shown title.
            binding?.featuredInclude?.featuredRecycler?.adapter =
                FeaturedItemRecyclerViewAdapter(requireActivity(), "Best of the week", getString(R.string.week_best), featuredItems, Servers.getHttpsBaseUrl(), featuredListener)
            val fadapter =  binding?.featuredInclude?.featuredRecycler?.adapter
            fadapter?.notifyDataSetChanged()
            // Starts the row at its first item each time the view is built.
            binding?.featuredInclude?.featuredRecycler?.scrollToPosition(0)

        } catch (e: java.lang.Exception) {
        }

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Async callbacks such as getFeatured and setLoadingVisible then find null and skip their
        // view work.
        binding = null
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host references so the fragment no longer calls into a detached activity.
        itemListener = null
        colorListener = null
    }

    /**
     * Inserts at index 1, directly after "New Wallpapers", which loadCategories always adds first;
     * for example [New, Space, Nature, …] becomes [New, AI Dreams, Space, Nature, …]. The name
     * check stops a second copy, even one added by loadCategories. The adapter cast is unchecked,
     * so the view must exist when this is called. Setting aiEnabled makes later views include the
     * entry through loadCategories.
     */
    fun addAiDreamsItem() {
        if (catItems.any { it.name == "AI Dreams" }) return
        aiEnabled = true
        catItems.add(
            1,
            CatItem(
                "AI Dreams",
                "Create your wallpapers with Artificial Intelligence!",
                getString(R.string.ai_gen),
                getString(R.string.ai_gen_sub),
                R.mipmap.dreams
            )
        )
        (binding?.catRecycler?.adapter as CategoryAdapter).notifyDataSetChanged()
    }

    /**
     * The checks run in order, and the first missing interface throws, so the listeners after it
     * stay unset.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            itemListener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }

        if (context is OnColorListListener) {
            colorListener = context
        } else {
            throw RuntimeException("$context must implement OnColorListListener")
        }

        if (context is OnFeaturedListListener) {
            featuredListener = context
        } else {
            throw RuntimeException("$context must implement OnFeaturedListListener")
        }

    }


    /**
     * Given to CategoryAdapter with the category list.
     */
    interface OnListFragmentInteractionListener {
        fun onCategorySelected(catItem: CatItem)
    }

    /**
     * Given to ColorAdapter with the color list.
     */
    interface OnColorListListener {
        fun onColorSelected(colorItem: ColorItem)
    }

    interface OnFeaturedListListener {
        /**
         * Given to FeaturedItemRecyclerViewAdapter, which receives the category key, its
         * translated title and featuredItems.
         */
        fun onFeaturedSelected(category: String, categoryTranslated: String, position: Int, item: CategoryItem)
    }


    /**
     * Appends without clearing, so callers clear first. The first CatItem argument is the
     * untranslated name that addAiDreamsItem matches on. The result is 19 categories, or 20 with
     * AI Dreams, plus 13 colors.
     */
    private fun loadCategories() {
        catItems.add(
            CatItem(
                "New Wallpapers",
                "",
                getString(R.string.new_wallpapers),
                "",
                R.mipmap.dreams3
            )
        )

        val prefs = activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        if (prefs != null && !aiEnabled)
            // As in onCreate, a false aiEnabled takes the stored "ai_enable" preference; a true one
            // (from newInstance or addAiDreamsItem) stays.
            aiEnabled = prefs.getBoolean("ai_enable", false)
        // When present, the entry lands at index 1, the same place addAiDreamsItem uses.
        if(aiEnabled) {
            catItems.add(
                CatItem(
                    "AI Dreams",
                    "Create your wallpapers with Artificial Intelligence!",
                    getString(R.string.ai_gen),
                    getString(R.string.ai_gen_sub),
                    R.mipmap.recent
                )
            )
        }
        catItems.add(CatItem("Space", "", getString(R.string.space), "", R.mipmap.space2))
        catItems.add(CatItem("Nature", "", getString(R.string.nature), "", R.mipmap.nature3))
        catItems.add(CatItem("Movies", "", getString(R.string.movies), "", R.mipmap.movies2))
        catItems.add(CatItem("Amoled", "", getString(R.string.amoled), "", R.mipmap.amoled))
        catItems.add(CatItem("Anime", "", getString(R.string.anime), "", R.mipmap.anime3))
        catItems.add(CatItem("Fantasy", "", getString(R.string.fantasy), "", R.mipmap.fantasy))
        catItems.add(CatItem("Abstract", "", getString(R.string._abstract), "", R.mipmap.abstract3))
        catItems.add(CatItem("Action", "", getString(R.string.action), "", R.mipmap.action))
        catItems.add(CatItem("Holidays", "", getString(R.string.holidays), "", R.mipmap.hollidays))
        catItems.add(CatItem("Dark", "", getString(R.string.dark), "", R.mipmap.dark))
        catItems.add(
            CatItem(
                "Superheroes",
                "",
                getString(R.string.superheroes),
                "",
                R.mipmap.heroes
            )
        )
        catItems.add(CatItem("Sports", "", getString(R.string.sports), "", R.mipmap.sports))
        catItems.add(CatItem("Minimal", "", getString(R.string.minimal), "", R.mipmap.minimal))
        catItems.add(CatItem("Music", "", getString(R.string.music), "", R.mipmap.music))
        catItems.add(CatItem("Quotes", "", getString(R.string.quotes), "", R.mipmap.quotes))
        catItems.add(CatItem("4D", "", getString(R.string.fourd), "", R.mipmap.fourd4))
        catItems.add(CatItem("Loops", "", getString(R.string.loops), "", R.mipmap.loops2))
        catItems.add(CatItem("My 3D Photos", "", getString(R.string.my_3d_photos), "", R.mipmap.my_3d_photos))

        // color items
        colorItems.add(ColorItem("Blue", getString(R.string.blue), R.drawable.mblue))
        colorItems.add(ColorItem("Purple", getString(R.string.purple), R.drawable.mpurpple))
        colorItems.add(ColorItem("Pink", getString(R.string.pink), R.drawable.mpink))
        colorItems.add(ColorItem("Yellow", getString(R.string.yellow), R.drawable.myellow))
        colorItems.add(ColorItem("Orange", getString(R.string.orange), R.drawable.morange))
        colorItems.add(ColorItem("Green", getString(R.string.green), R.drawable.mgreen))
        colorItems.add(ColorItem("Red", getString(R.string.red), R.drawable.mred))
        colorItems.add(ColorItem("Black", getString(R.string.black), R.drawable.mblack))
        colorItems.add(ColorItem("Gray", getString(R.string.gray), R.drawable.mgray))
        colorItems.add(ColorItem("White", getString(R.string.white), R.drawable.mwhite))
        colorItems.add(ColorItem("Silver", getString(R.string.silver), R.drawable.msilver))
        colorItems.add(ColorItem("Gold", getString(R.string.gold), R.drawable.mgold))
        colorItems.add(ColorItem("Brown", getString(R.string.brown), R.drawable.mbrown))

    }

    /**
     * The live list, not a snapshot, so callers see later replacements.
     */
    fun getFeaturedItems(): List<CategoryItem> {
        return featuredItems
    }

    /**
     * The coroutine runs on a new Main scope that is not tied to the fragment's lifecycle, so it
     * can finish after the view is gone; binding and activity checks then skip the UI work.
     */
    fun getFeatured(mPackage: String, key: String, getUnreleased: Boolean) {

        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                var data = ""
                try {
                    val baseUrl = Servers.getFeaturedUrl()
                    // Parameters are appended straight to Servers.getFeaturedUrl(), so that value
                    // must already end where the first name begins; the result has the form
                    // mPackage=…&key=…&getUnreleased=true or false, with the boolean left
                    // unencoded.
                    val url = URL("$baseUrl${URLEncoder.encode("mPackage", "UTF-8")}=${URLEncoder.encode(mPackage, "UTF-8")}&${URLEncoder.encode("key", "UTF-8")}=${URLEncoder.encode(key, "UTF-8")}&${URLEncoder.encode("getUnreleased", "UTF-8")}=$getUnreleased")
                    val itemsUrlHttpsURLConnection = url.openConnection() as HttpsURLConnection
                    itemsUrlHttpsURLConnection.sslSocketFactory =
                        HttpsURLConnection.getDefaultSSLSocketFactory()
                    itemsUrlHttpsURLConnection.requestMethod = "GET"
                    // Lines are joined with no separator, which keeps the JSON meaning intact.
                    BufferedReader(InputStreamReader(itemsUrlHttpsURLConnection.inputStream))
                        .use { br ->
                            val sb = StringBuffer()
                            var line = br.readLine()
                            while (line != null) {
                                sb.append(line)
                                line = br.readLine()
                            }
                            br.close()
                            data = sb.toString()
                            val gson = Gson()
                            // A malformed body throws here and goes to the catch, leaving
                            // featuredItems unchanged.
                            val categories: List<CategoryItem> =
                                gson.fromJson(
                                    data,
                                    object : TypeToken<List<CategoryItem?>?>() {}.type
                                )
                            // The shown row reads this list, so it changes on the UI thread and the
                            // row is told at once.
                            withContext(Dispatchers.Main) {
                                featuredItems.clear()
                                featuredItems.addAll(categories)
                                binding?.featuredInclude?.featuredRecycler?.adapter?.notifyDataSetChanged()
                            }
                            // The response is cached and the row rebuilt only for a fragment that has
                            // arguments, as newInstance always sets. Otherwise featuredItems is
                            // updated but nothing is saved or rebuilt.
                            if (arguments != null) {
                                activity?.let {
                                    PreferenceManager.getDefaultSharedPreferences(it.applicationContext).edit()
                                        .putString("Best of the week", data).apply()
                                    // Code 0 makes postFeaturedResult rebuild the row around the
                                    // updated list.
                                    it.runOnUiThread { postFeaturedResult(0) }
                                }
                            }

                        }
                } catch (e: Exception) {
                    // SocketTimeoutException is itself an IOException. Only I/O failures are
                    // reported, and only when checkNetwork(5000) returns true; parse errors and
                    // other exceptions end here without a trace.
                    if (e is IOException || e is SocketTimeoutException) {
                        if (Utilities().checkNetwork(5000)) {
                            try {
                                // A failure while reporting is swallowed, so the coroutine always
                                // ends quietly.
                                ErrorReporter().log(e)
                            } catch (ee: Exception) {
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Code 0 rebuilds the featured row; any other code shows the message from
     * Utilities.Common.getStringForError as an error toast. getFeatured passes 0.
     */
    private fun postFeaturedResult(res: Int) {
        activity?.let {
            it.runOnUiThread {
                if (res == 0) {
                    // Skips the rebuild once onDestroyView has cleared the binding.
                    if (binding?.featuredInclude?.featuredRecycler != null) {
                        binding?.featuredInclude?.featuredRecycler?.layoutManager =
                            LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                        binding?.featuredInclude?.featuredRecycler?.setHasFixedSize(true)
                        binding?.featuredInclude?.featuredRecycler?.isNestedScrollingEnabled = false
                        binding?.featuredInclude?.featuredRecycler?.onFlingListener = null
                        binding?.featuredInclude?.featuredRecycler?.adapter =
                            FeaturedItemRecyclerViewAdapter(it, "Best of the week", getString(R.string.week_best), featuredItems, Servers.getHttpsBaseUrl(), featuredListener)
                        val fadapter =
                            binding?.featuredInclude?.featuredRecycler?.adapter
                        fadapter?.notifyDataSetChanged()
                        binding?.featuredInclude?.featuredRecycler?.scrollToPosition(0)
                    }
                } else {
                    // The toast is shown only while the activity is neither finishing nor
                    // destroyed.
                    if (!it.isFinishing && !it.isDestroyed) {
                        val myToast = MyToast()
                        val act = it
                        myToast.show(act.applicationContext, Utilities.Common.getStringForError(res, it), MyToast.ToastType.ERROR)
                    }
                }
            }
        }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread. INVISIBLE hides the indicator
     * but keeps its layout space.
     */
    fun setLoadingVisible(visible: Boolean) {
        activity?.runOnUiThread {
             if(visible) binding?.featuredInclude?.featuredLoading?.visibility = View.VISIBLE
            else binding?.featuredInclude?.featuredLoading?.visibility = View.INVISIBLE

        }
    }

    companion object {

        private const val ARG_COLUMN_COUNT = "column-count"
        private const val ARG_AI_ENABLE = "ai-enable"

        /**
         * Always sets arguments, which getFeatured needs before it caches. A null aiEnable leaves
         * its key out, so onCreate reads false and falls back to the "ai_enable" preference.
         */
        fun newInstance(columnCount: Int, aiEnable: Boolean? = null) =
            Categories().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    aiEnable?.let { putBoolean(ARG_AI_ENABLE, it) }
                }
            }

    }
}
