/*
 * Shows AI-generated wallpapers in a horizontal pager that snaps one page at a time, and lets the
 * user save the centred image to the device gallery, set it as wallpaper, or ask the host to
 * regenerate it. When a scroll settles, updateCenterItem finds the snapped page, animates it and
 * its neighbours, and hands it to bindCurrentItem. bindCurrentItem copies that page's item fields
 * and loads its bitmap into currentBitmap, which all three buttons need before they act. Without
 * the unlock_all or ads-free preference, saving first passes through a rewarded-ad dialog whose
 * reward is reported to the host through GalleryListener. Buttons are enabled and disabled only
 * through setLoading, which both the bitmap load and saveImage toggle, and onAttach requires the
 * host activity to implement GalleryListener.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.MediaStore
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.nativead.NativeAd
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.AdCallback
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.data.AiWallpaperItem
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.DialogAdPromptBinding
import databinding.FragmentGalleryBigBinding

class GalleryBig : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Replaced on every setupRecyclerView call. The button handlers use it to find the page
     * snapped to the centre when no bitmap is loaded yet.
     */
    var snapHelper: PagerSnapHelper? = null
    /**
     * Created in setupRecyclerView, where scrolling is switched on. startAdCountdown turns
     * scrolling off for the length of an ad page's countdown.
     */
    private var layoutManager: CustomScrollLayoutManager? = null
    /**
     * Reset to 0 on every updateCenterItem call. Set to one less than the snapped adapter position
     * when that position is at least 1.
     */
    private var centerPosition = 0
    /**
     * Bitmap of the centred wallpaper page. bindCurrentItem clears it when a wallpaper page is
     * bound, and only that page's finished Glide load sets it. Save, set and regenerate do nothing
     * while it is null.
     */
    var currentBitmap: Bitmap? = null

    /**
     * Valid only between onCreateView and onDestroyView. That is why every access goes through a
     * null-safe call.
     */
    private var binding: FragmentGalleryBigBinding? = null
    private var setPromptDialog: Dialog? = null
    private var regenerateDialog: Dialog? = null
    private var saveDialog: Dialog? = null
    /**
     * Holds at most one info dialog. showInfoDialog dismisses the previous one before it builds
     * the next.
     */
    var messageDialog: Dialog? = null

    var listener: GalleryListener? = null

    /**
     * Cached preference flags, read in onViewCreated and reread in onSharedPreferenceChanged.
     * unlockAll or adsFree being true skips the rewarded ad before saving.
     */
    private var unlockAll: Boolean = false
    private var adsFree: Boolean = false
    private var intrusiveAdsFree: Boolean = false

    /**
     * Passed unchanged to the adapter in setupRecyclerView.
     */
    var nativeAds: MutableList<NativeAd>? = null
    private var adapter: GalleryBigRecyclerViewAdapter? = null
    private var columnCount = 1
    private var searchQuery = ""
    /**
     * Filled by newInstance and handed to the adapter. Its size also bounds the right-neighbour
     * scaling and the starting scroll position.
     */
    var items: MutableList<AiWallpaperItem> = ArrayList()
    /**
     * Replaced in onViewCreated by 172 dp converted to pixels. pageMargin below gets 0 dp the same
     * way.
     */
    private var pageWidth = 39f
    private var pageMargin = -1f
    private var titleText = ""
    /**
     * Copied from the centred item in bindCurrentItem. description and extra are what
     * onRegenerateRequested receives.
     */
    var description = ""
    var extra = "None"
    /**
     * Names the saved JPEG. isImageSaved uses it as the key for its lookup, and onResourceReady
     * uses it to reject loads for pages already swiped away.
     */
    var filename = ""

    /**
     * The host activity must implement this, and onAttach throws for any other host.
     */
    interface GalleryListener {
        /**
         * The only call in this file passes the save dialog's action code (0 save, 1 set
         * wallpaper) as position.
         */
        fun onItemUnlocked(position: Int)

        fun onRegenerateRequested(description: String, extra: String)
    }

    companion object {
        /**
         * Items and ads are stored on fields, not in the bundle. scroll-id is the item index to
         * open at, and setupRecyclerView shifts it when ads are interleaved.
         */
        fun newInstance(
            scrollId: Int,
            search: String,
            items: MutableList<AiWallpaperItem>,
            nativeAds: MutableList<NativeAd>?
        ): GalleryBig {
            val fragment = GalleryBig()
            fragment.nativeAds = nativeAds
            fragment.items = items
            val args = Bundle()
            args.putInt("column-count", 1)
            args.putInt("scroll-id", scrollId)
            args.putString("search", search)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Does nothing when the activity is gone or finishing. message must not be null because of the
     * !! below. A null button text leaves that button out, and either button only dismisses and
     * forgets the dialog.
     */
    fun showInfoDialog(
        message: String?,
        negativeText: String?,
        positiveText: String?
    ) {
        val activity: FragmentActivity? = activity
        if (activity != null &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            if (messageDialog != null) {
                messageDialog!!.dismiss()
                messageDialog = null
            }
            val builder: DialogBuilder = DialogBuilder(activity)
            builder.setTitle(getString(R.string.info_title))
            builder.setMessage(message!!)
            builder.setCancelable(true)

            if (positiveText != null) {
                builder.setPositiveText(positiveText)
                builder.setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        if (messageDialog != null) {
                            messageDialog!!.dismiss()
                            messageDialog = null
                        }
                    }
                })
            }

            if (negativeText != null) {
                builder.setNegativeText(negativeText)
                builder.setNegativeListener(object : DialogCallback {
                    override fun onClick() {
                        if (messageDialog != null) {
                            messageDialog!!.dismiss()
                            messageDialog = null
                        }
                    }
                })
            }

            messageDialog = builder.show()
        }
    }

    /**
     * Reads the optional search query and the three preference flags, builds the list, and only
     * then wires the buttons. binding already exists here because onCreateView runs first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pageWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            172f,
            resources.displayMetrics
        )
        pageMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        )
        // A missing search argument leaves searchQuery at its default.
        if (arguments != null) {
            val q = arguments!!["search"]
            if (q != null) {
                searchQuery = q as String
            }
        }
        unlockAll = PreferenceManager.getDefaultSharedPreferences(this.requireContext()).getBoolean("unlock_all", false)
        adsFree = PreferenceManager.getDefaultSharedPreferences(this.requireContext()).getBoolean("user_is_ads_free", false)
        intrusiveAdsFree =
            PreferenceManager.getDefaultSharedPreferences(this.requireContext())
                .getBoolean("user_is_intrusive_ads_free", false)
        // The flags must be read before this call, because onSharedPreferenceChanged relies on
        // setupRecyclerView to apply later changes.
        setupRecyclerView()

        // Each handler is passed the fragment explicitly and reads its state through that
        // reference.
        binding?.saveButton?.setOnClickListener { onSaveButtonClick(this@GalleryBig, it) }
        binding?.setButton?.setOnClickListener { onSetButtonClick(this@GalleryBig, it) }
        binding?.regenerateButton?.setOnClickListener {
            onRegenerateButtonClick(
                this@GalleryBig,
                it
            )
        }
    }

    /**
     * If no bitmap is loaded, binds the snapped page once. If that Glide load has not delivered
     * the bitmap by the second check, the press does nothing and the user must press again.
     */
    private fun onRegenerateButtonClick(
        galleryBig: GalleryBig,
        it: View
    ) {


        if(currentBitmap == null) {
            galleryBig.bindCurrentItem(
                snapHelper?.findSnapView(galleryBig.binding?.recyclerView?.layoutManager)
            )
        }

        if(currentBitmap == null) return



            try {
                // The dialog message is built around the current item's description.
                galleryBig.showRegenerateDialog(galleryBig.description)
            } catch (e: IOException) {
                e.printStackTrace()
            }

    }

    /**
     * When the image is already in the gallery, goes straight to the set-wallpaper confirmation.
     * Otherwise opens the save dialog with action 1, adding the watch-ad line only when both
     * unlockAll and adsFree are false.
     */
    private fun onSetButtonClick(galleryBig: GalleryBig, it: View) {


        if (galleryBig.currentBitmap == null) {
            galleryBig.bindCurrentItem(
                galleryBig.snapHelper?.findSnapView(galleryBig.binding?.recyclerView?.layoutManager)
            )
        }

            if (galleryBig.currentBitmap != null) {
                if (galleryBig.isImageSaved()) {
                    // The empty message is formatted into R.string.set_prompt as its argument.
                    galleryBig.showSetWallpaperDialog("")
                } else {
                    galleryBig.showSaveDialog((if (!galleryBig.unlockAll && !galleryBig.adsFree) galleryBig.getString(R.string.save) + "?" + ("\n" + galleryBig.getString(R.string.watch_ad)) else galleryBig.getString(R.string.save) + "?"), 1)
                }
            }

    }

    /**
     * OK calls saveImage with set true. Coming from onSetButtonClick the image is already saved,
     * so saveImage sets the wallpaper and then skips the gallery write.
     */
    private fun showSetWallpaperDialog(message: String) {
        val activity: FragmentActivity? = activity
        if (activity != null &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {

            val prompt: String = getString(R.string.set_prompt, message)
            val dialog: Dialog? = DialogBuilder(activity)
                .setMessage(prompt)
                .setCancelable(true)
                .setNegativeText(getString(R.string.no))
                .setNegativeListener(SetPromptCancelListener())
                .setPositiveText(getString(R.string.ok))
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        // Checks getActivity() at click time, because the fragment may have been
                        // detached while the dialog was open.
                        if (getActivity() != null) {
                            saveImage(getActivity()!!, true)
                        }
                    }
                })
                .create()
            setPromptDialog = dialog
            dialog?.show()
        }
    }

    /**
     * The OK callback reads description and extra when it is clicked, not when the dialog is
     * built. It therefore forwards whatever page is bound at that moment.
     */
    private fun showRegenerateDialog(title: String) {
        val activity: FragmentActivity? = activity
        if (activity != null &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            val message: String = getString(R.string.regenerate) + " " + title + "?"
            val dialog: Dialog? = DialogBuilder(activity)
                .setCancelable(true)
                .setMessage(message)
                .setNegativeText(getString(R.string.no))
                .setNegativeListener(RegenerateCancelListener())
                .setPositiveText(getString(R.string.ok))
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        if (listener != null) {
                            listener!!.onRegenerateRequested(
                                description,
                                extra
                            )
                        }
                    }
                })
                .create()
            regenerateDialog = dialog
            dialog?.show()
        }
    }

    /**
     * Once onScrolled has set this, later onScrolled calls skip updateCenterItem. The idle-state
     * callback still updates on every settle.
     */
    var scrolling = false
    /**
     * Finds the snapped page and starts the countdown if it is an ad page. Over 400 ms it scales
     * the left and right neighbours to 0.9 and the centre page back to 1, then binds the centre
     * page. With no snapped page, it still calls bindCurrentItem with null.
     */
    fun updateCenterItem(snapHelper: PagerSnapHelper, recyclerView: RecyclerView) {
        centerPosition = 0

        val cV = snapHelper.findSnapView(recyclerView.layoutManager)

        if (cV != null) {
            // The cast expects every page view to carry a Boolean no_ad tag. A false value marks
            // an ad page.
            val noAd = cV.getTag(R.id.no_ad) as Boolean
            if (!noAd) {
                val pb: ProgressBar = cV.findViewById<ProgressBar>(R.id.ad_time_pb)
                startAdCountdown(pb)
            }

            // This is an adapter position, which counts any interleaved ad pages.
            val p = recyclerView.getChildAdapterPosition(cV)

            // Holds for p of 1 or more. For example, p = 0 has no left neighbour and leaves
            // centerPosition at 0.
            if (p - 1 > -1) {
                centerPosition = p - 1
                // findViewByPosition returns null for a position that is not laid out, and that
                // case is skipped.
                val pv = recyclerView.layoutManager?.findViewByPosition(p - 1)
                if (pv != null) {
                    pv.animate().setInterpolator(AccelerateDecelerateInterpolator()).setDuration(
                        400
                    )
                        .scaleX(0.9f)
                        .scaleY(0.9f)
                        .start()
                }
            }

            // The right neighbour is bounded by items.size. With 10 items and p = 9, no right
            // neighbour is scaled.
            if (p + 1 < items.size) {
                val pv = recyclerView.layoutManager?.findViewByPosition(p + 1)
                if (pv != null) {
                    pv.animate().setDuration(
                        400
                    )
                        .scaleX(0.9f)
                        .scaleY(0.9f)
                        .start()
                }
            }
            cV.animate().setInterpolator(AccelerateDecelerateInterpolator()).setDuration(
                400
            )
                .scaleX(1f)
                .scaleY(1f)
                .start()
        }
        bindCurrentItem(cV)
    }

    /**
     * Blocks swiping for 2000 ms while the bar fills. Ticks come every 16 ms, because 1000 / 60 is
     * integer division.
     */
    private fun startAdCountdown(pb: ProgressBar) {
        pb.visibility = View.VISIBLE
        pb.progress = 0
        val rv = binding?.recyclerView
        // The cast assumes the list's layout manager is a CustomScrollLayoutManager, as
        // setupRecyclerView sets it. A null manager just skips the lock.
        val lm = rv?.layoutManager as CustomScrollLayoutManager?

        lm?.setScrollEnabled(false)

        object : CountDownTimer(2000, 1000 / 60) {
            override fun onTick(millisUntilFinished: Long) {
                if (activity != null) {
                    activity?.runOnUiThread {
                        // Progress is elapsed milliseconds. For example, 500 ms left gives 1500.
                        val elapsed = 2000 - millisUntilFinished
                        pb.progress = elapsed.toInt()
                    }
                }
            }

            // Re-reads binding at finish time because the view may have been destroyed or rebuilt
            // during the 2000 ms. A null binding skips the unlock but still hides the bar.
            override fun onFinish() {
                if (activity != null) {
                    activity?.runOnUiThread {
                        val rv = binding?.recyclerView
                        val lm = rv?.layoutManager as CustomScrollLayoutManager?
                        lm?.setScrollEnabled(true)
                        pb.visibility = View.INVISIBLE
                    }
                }
            }
        }.start()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentGalleryBigBinding.inflate(inflater, container, false)
        return binding?.root
    }

    /**
     * Dropping binding lets late timer, Glide and coroutine callbacks find null and skip view
     * work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Acts only when the list already has an adapter. Any of the three keys rereads all three
     * flags and rebuilds the list through setupRecyclerView. Other keys are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        val rv = binding?.recyclerView
        if (rv?.adapter != null && key != null) {
            when (key) {
                "user_is_ads_free", "unlock_all", "user_is_intrusive_ads_free", ->
                {
                    unlockAll =
                        PreferenceManager.getDefaultSharedPreferences(this.requireContext()).getBoolean("unlock_all", false)
                    adsFree = PreferenceManager.getDefaultSharedPreferences(this.requireContext())
                        .getBoolean("user_is_ads_free", false)
                    intrusiveAdsFree =
                        PreferenceManager.getDefaultSharedPreferences(this.requireContext())
                            .getBoolean("user_is_intrusive_ads_free", false)
                    setupRecyclerView()
                }
            }
        }
    }

    /**
     * true disables all three buttons and false enables them. The change is posted to the UI
     * thread so that Glide and IO code can call it, and it is ignored while detached.
     */
    fun setLoading(isLoading: Boolean) {
        if (activity != null) {
            activity!!.runOnUiThread() {
                setButtonsEnabled(this@GalleryBig, isLoading)
            }
        }
    }

    private fun setButtonsEnabled(galleryBig: GalleryBig, isLoading: Boolean) {
        galleryBig.binding?.saveButton?.isEnabled = !isLoading
        galleryBig.binding?.regenerateButton?.isEnabled = !isLoading
        galleryBig.binding?.setButton?.isEnabled = !isLoading
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws at attach time, before any view exists, when the host cannot receive unlock and
        // regenerate requests.
        if (context is GalleryListener) {
            listener = context
        } else {
            throw RuntimeException("context must be BigGalleryListener")
        }
    }

    /**
     * Any open save dialog is dismissed first, so saveDialog always refers to the newest one.
     */
    private fun showSaveDialog(title: String, action /*0-save 1- set wallpaper*/: Int) {
        val activity: FragmentActivity? = activity
        if (activity != null &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            if (saveDialog != null) {
                saveDialog!!.dismiss()
            }
            val dialogBinding =
                DialogAdPromptBinding.inflate(layoutInflater)
            val view: View = dialogBinding.root
            // The dialog is shown before its buttons are configured. saveDialog is what rewardAd,
            // failAd and the No button dismiss.
            saveDialog = DialogBuilder(activity)
                .setMessage(title)
                .setView(view)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show()

            if (unlockAll || adsFree) {
                // Hides the OK button's left drawable through alpha 0 when no ad is needed. The
                // cast needs that drawable to exist.
                dialogBinding.okButton.compoundDrawables[0].alpha = 0
            }
            dialogBinding.progress.visibility = View.INVISIBLE

            dialogBinding.okButton.text = getString(R.string.ads_ok)
            dialogBinding.noButton.text = getString(R.string.no)
            dialogBinding.okButton.setOnClickListener {
                onSaveConfirmClick(
                    this@GalleryBig,
                    dialogBinding,
                    action,
                    it
                )
            }
            dialogBinding.noButton.setOnClickListener { onDismissSaveDialog(this@GalleryBig, it) }
        }
    }

    /**
     * When both unlockAll and adsFree are false, shows progress, disables OK until the ad settles
     * and requests a rewarded ad. Each ad callback is posted to the UI thread, and only while an
     * activity is attached. The reward path does not call saveImage; it reports the action to the
     * listener and dismisses the dialog.
     */
    private fun onSaveConfirmClick(
        galleryBig: GalleryBig,
        dialogBinding: DialogAdPromptBinding,
        action: Int,
        it: View
    ) {
        if (!galleryBig.unlockAll && !galleryBig.adsFree) {
            dialogBinding.progress.visibility = View.VISIBLE
            dialogBinding.okButton.isEnabled = false

            Main.adManager.showRewardedAd(object : AdCallback {
                override fun onAdShowing(isShowing: Boolean) {
                    if (galleryBig.activity != null) {
                        galleryBig.activity!!.runOnUiThread() { showProgress(dialogBinding) }
                    }
                }

                override fun onAdFailed() {
                    if (galleryBig.activity != null) {
                        galleryBig.activity!!.runOnUiThread() {
                            failAd(
                                dialogBinding,
                                galleryBig
                            )
                        }
                    }
                }

                override fun onRewardEarned() {
                    if (galleryBig.activity != null) {
                        galleryBig.activity!!.runOnUiThread() {
                            rewardAd(
                                dialogBinding,
                                galleryBig,
                                action
                            )
                        }
                    }
                }

                private fun showProgress(dialogBinding: DialogAdPromptBinding) {
                    dialogBinding.progress.visibility = View.VISIBLE
                }

                private fun rewardAd(
                    dialogBinding: DialogAdPromptBinding,
                    galleryBig: GalleryBig,
                    action: Int
                ) {
                    Main.adManager.dismissAd()
                    dialogBinding.progress.visibility = View.INVISIBLE
                    dialogBinding.okButton.isEnabled = true
                    if(galleryBig.listener != null) {
                        galleryBig.listener!!.onItemUnlocked(action)
                    }
                    AdManager().show("admob")

                    galleryBig.saveDialog?.dismiss()
                }

                // Re-enables OK and closes the save dialog before showing the info dialog, so only
                // one dialog stays on screen.
                private fun failAd(dialogBinding: DialogAdPromptBinding, galleryBig: GalleryBig) {
                    dialogBinding.okButton.isEnabled = true
                    Main.adManager.dismissAd()
                    galleryBig.saveDialog?.dismiss()

                    galleryBig.showInfoDialog(getString(R.string.ads_unavailable), null, getString(R.string.ok))
                }
            })
        } else {
            // No ad is needed here, so the image is saved directly. An action other than 0 or 1
            // only dismisses the dialog.
            if (activity != null) {
                if (action == 0) {
                    galleryBig.saveImage (activity!!, false)

                } else if (action == 1) {
                    galleryBig.saveImage(activity!!, true)
                }
            }
            galleryBig.saveDialog?.dismiss()
        }

    }

    /**
     * Runs on a new main-thread coroutine scope and keeps the buttons disabled until the work
     * ends. In the IO block it first sets the wallpaper when set is true. It then returns early if
     * the image is already saved, or writes currentBitmap as a JPEG at quality 100. The saved
     * toast appears in both cases.
     */
    fun saveImage(ctx: Context, set: Boolean)
    {
        // A save that fails (no gallery entry, or a write error) says so and frees the buttons.
        val onFailure = CoroutineExceptionHandler { _, _ ->
            setLoading(false)
            MyToast().show(ctx, ctx.getString(R.string.error_unknown), MyToast.ToastType.ERROR)
        }
        CoroutineScope(Dispatchers.Main + onFailure).launch {
            setLoading(true)
            withContext(Dispatchers.IO) {
                if (set) {
                        // An IOException from setBitmap is only printed, so the gallery write
                        // still follows.
                        try
                        {
                            val wm = WallpaperManager.getInstance(ctx)
                            // currentBitmap is read at this moment: the image of the page
                            // shown, once it has loaded.
                            wm.setBitmap(currentBitmap);
                            if(activity != null)
                            {
                                // The wallpaper toast is posted to the UI thread because this code
                                // runs on the IO dispatcher.
                                activity!!.runOnUiThread()
                                {
                                    MyToast().show(ctx, ctx.getString(R.string.wallpaper_changed), MyToast.ToastType.INFO)
                                }

                            }
                        } catch ( e : IOException)
                        {
                            e.printStackTrace()
                        }
                }
                if (isImageSaved())
                    // Leaves only the IO block, so setLoading(false) and the saved toast below
                    // still run.
                    return@withContext

                var foStream: OutputStream? = null

                // From Android Q the image goes through MediaStore into DCIM's app subfolder.
                // Earlier versions write a file directly into the public DCIM directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    val resolver = ctx.contentResolver
                    val contentValues = ContentValues()
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Grubl AI")
                    val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                    foStream = resolver.openOutputStream(imageUri!!)
                } else
                {
                    val pathName =
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM).toString() + File.separator + "Grubl AI"
                    val dir = File(pathName)
                    // mkdir creates only the last directory level, so the public DCIM directory
                    // itself must already exist.
                    if (!dir.exists()) {
                        dir.mkdir()
                    }

                    // filename is used as the file name unchanged; no extension is added.
                    val f = File(pathName, filename)
                    foStream = FileOutputStream(f)
                }

                // compress it to jpeg
                try {
                    // With a null bitmap nothing is compressed, but the stream is still flushed
                    // and closed.
                    currentBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, foStream)
                    foStream?.flush()
                } finally {
                    foStream?.close()
                }
            }

            setLoading(false)
            MyToast().show(ctx, ctx.getString(R.string.saved), MyToast.ToastType.INFO)

        }

    }

    /**
     * Returns false while detached. Below Android Q it checks whether the exact file exists. From
     * Q it runs a LIKE query with wildcards on both sides, so filename "cat" also matches an image
     * named "cat_2".
     */
    private fun isImageSaved() : Boolean
    {
        if(activity != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path  + "//Grubl AI")
                val file = File(directory, filename)
                return file.exists()
            } else {
                val projection = arrayOf(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.RELATIVE_PATH
                )
                val selection =
                    "${MediaStore.Images.Media.RELATIVE_PATH} like ? and ${MediaStore.Images.Media.DISPLAY_NAME} like ?"
                val selectionArgs = arrayOf("%DCIM/Grubl AI%", "%${filename}%")

                val cursor = activity!!.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
                )

                // Any matching row counts as saved; the row contents are not read.
                if (cursor!!.count > 0) {
                    return true
                }
            }
        }
        return false
    }

    private fun onDismissSaveDialog(galleryBig: GalleryBig, it: View) {
        galleryBig.saveDialog?.dismiss()
    }

    /**
     * Appends the item's filename to a fixed base address, with no encoding.
     */
    private fun buildImageUrl(wallpaperItem: AiWallpaperItem): String
    {
        return "http://ai-images.example/generated/${wallpaperItem.filename}"
    }

    /**
     * Each call replaces the layout manager, snap helper and adapter, and adds one more scroll
     * listener to the same RecyclerView. It then scrolls to the requested start page.
     */
    private fun setupRecyclerView() {
        val activity: FragmentActivity? = activity
        if (activity != null) {
            val rv = binding?.recyclerView
            rv?.setHasFixedSize(true)
            rv?.isNestedScrollingEnabled = false
            // PagerSnapHelper.attachToRecyclerView throws IllegalStateException if a fling
            // listener is already set. Clearing it lets a rebuild attach a fresh helper.
            rv?.onFlingListener = null

            layoutManager = CustomScrollLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)

            rv?.layoutManager = layoutManager
            layoutManager?.setScrollEnabled(true)

            snapHelper = PagerSnapHelper()
            snapHelper?.attachToRecyclerView(rv)

            rv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (!scrolling) {
                        scrolling = true
                        if(snapHelper != null)
                        {
                            binding?.recyclerView?.let {
                                updateCenterItem(snapHelper!!, it)
                            }
                        }

                    }
                }

                // Idle means the snap has finished, so the centre page is computed only after the
                // list settles.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if(newState == RecyclerView.SCROLL_STATE_IDLE)
                    {
                        if(snapHelper != null) {
                            binding?.recyclerView?.let { updateCenterItem(snapHelper!!, it) }
                        }
                    }
                }

            })
            if(rv != null) {
                // All three adapter callbacks are left empty; loading state comes only from
                // bindCurrentItem.
                adapter = GalleryBigRecyclerViewAdapter(
                    items,
                    object : GalleryBigRecyclerViewAdapter.AdapterListener {
                        override fun onLoadingStateChanged(state: Int) {
                        }

                        override fun onError(error: String) {
                        }

                        override fun onItemClick(position: Int, item: AiWallpaperItem) {
                        }
                    },
                    rv,
                    searchQuery, nativeAds, activity
                )
            } else {
                adapter = null
            }
            rv?.adapter = adapter
            adapter?.notifyDataSetChanged()

            // Fresh local reads that shadow the fields, so the start position follows the stored
            // preferences even before the fields are refreshed.
            val unlockAll = PreferenceManager.getDefaultSharedPreferences(this.requireContext()).getBoolean("unlock_all", false)
            val adsFree =
                PreferenceManager.getDefaultSharedPreferences(this.requireContext()).getBoolean("user_is_ads_free", false)
            val intrusiveAdsFree =
                PreferenceManager.getDefaultSharedPreferences(this.requireContext()).getBoolean("user_is_intrusive_ads_free", false)

            val args = arguments



            if (args != null) {
                // scroll-id defaults to 0 when absent.
                val sp = args.getInt("scroll-id", 0)

                // The shift applies only when all three flags are false. For example, scroll-id 13
                // gives 15; with 10 items the cap is 11, so 15 is not below 11 and the list
                // scrolls to 10.
                if (!unlockAll && !adsFree && !intrusiveAdsFree ) {

                    // native ads are mixed into the list, so the adapter position is shifted
                    val spV = sp + sp / 6
                    // The last adapter index is capped at items.size + items.size / 6 - 1. For
                    // example, 20 items gives 22.
                    if (spV < items.size + (items.size / 6)) {
                        rv?.scrollToPosition(spV)
                    } else {
                        rv?.scrollToPosition(items.size + (items.size / 6) - 1)
                    }
                } else {
                    // Without ads, adapter positions equal item indices, so scroll-id is used as
                    // is.
                    rv?.scrollToPosition(sp)
                }
            }
        }
    }

    /**
     * When already saved, calls saveImage directly. saveImage finds the image saved, skips the
     * write and still shows the saved toast. Otherwise opens the save dialog with action 0.
     */
    private fun onSaveButtonClick(galleryBig: GalleryBig, it: View) {
        if (galleryBig.currentBitmap == null) {
            galleryBig.bindCurrentItem(
                galleryBig.snapHelper?.findSnapView(galleryBig.binding?.recyclerView?.layoutManager)
            )
        }

        if (galleryBig.currentBitmap != null) {
            val activity = galleryBig.activity
            if (activity != null) {
                if (galleryBig.isImageSaved()) {
                    // Only exceptions thrown while launching are caught here. Failures inside the
                    // coroutine go to saveImage's handler.
                    try {
                        galleryBig.saveImage(activity, false)
                    }catch(e : Exception)
                    {

                    }
                } else {
                    galleryBig.showSaveDialog(
                        if (!galleryBig.unlockAll && !galleryBig.adsFree)
                            "${getString(R.string.save)}?\n${getString(R.string.watch_ad)}" else "${getString(
                                R.string.save
                            )}?", 0
                    )
                }
            }
        }
    }

    /**
     * Only runs when hosted by MainActivity. Without a page (an empty list) or its no_ad tag, the
     * action buttons are disabled as on an ad page.
     */
    private fun bindCurrentItem(childAt: View?) {

        if (activity != null && activity is Main) {
            // A missing tag, or one that is not a Boolean, gives false, so the page is treated as
            // an ad page.
            val noAd = childAt?.getTag(R.id.no_ad) as? Boolean ?: false

            // A wallpaper page's tag is its AiWallpaperItem. Text fields update at once, and
            // currentBitmap stays empty until this page's image has loaded.
            if (noAd) {
                val item = childAt!!.tag as AiWallpaperItem
                description = item.description
                filename = item.filename
                extra = item.extra
                currentBitmap = null
                // Glide.with(activity) ties the load to the activity's lifecycle.
                Glide.with(activity!!).asBitmap().load(buildImageUrl(item))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            // A failed load keeps the buttons disabled and currentBitmap null.
                            setLoading(true)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {

                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // A load for a page swiped away since is not this page's image.
                            if (filename != item.filename) return
                            this@GalleryBig.currentBitmap = resource
                            setLoading(false)
                        }
                    })
            } else {
                // An ad page disables the buttons but leaves currentBitmap unchanged.
                setLoading(true)
            }
        }
    }




}
