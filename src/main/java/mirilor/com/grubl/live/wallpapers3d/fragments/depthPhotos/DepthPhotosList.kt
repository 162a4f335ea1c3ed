/*
 * Shows a grid of the gallery images that ExifReader reports as depth photos, and turns a tapped
 * one into a live wallpaper theme. When the view is created, the fragment checks storage
 * permission. scanPhotos then queries MediaStore for every image and hands the list to ExifReader,
 * whose callbacks add matches to the grid and dismiss the progress dialog. A tap has ExifReader
 * make a wallpaper, wraps the result in a CategoryItem and opens Photo3DPreview with it as JSON.
 * On a matching result, applyThemeFromJson saves the returned JSON in shared preferences, choosing
 * the key and dialog from "pref_mode" and whether this app's live wallpaper is already active.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.Manifest
import android.app.Dialog
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.ViewIds
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D
import mirilor.com.grubl.live.wallpapers3d.photo3DPreview.Photo3DPreview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DepthPhotosList : Fragment() {
    /**
     * Assigned in onCreateView and later read by onPhotoLoaded to find the grid, so scan callbacks
     * rely on the view having been created first.
     */
    lateinit var mView: View
    private var themeDialog: Dialog? = null
    /**
     * Holds the single progress dialog on screen. showProgress replaces it, and onLoadingDone and
     * openPhotoPreview dismiss it.
     */
    var progressDialog: Dialog? = null


    /**
     * Backing list handed to the adapter. The same instance is reused whenever the view is
     * recreated.
     */
    val photos = mutableListOf<Photo3D>()

    companion object {
        // Packs the column count and both category names into the arguments bundle under the keys
        // shown.
        fun newInstance(columnCount: Int, catName: String, catNameTranslated: String) =
            DepthPhotosList().apply {
                arguments = Bundle().apply {
                    putInt("column-count", columnCount)
                    putString("cat-rName", catName)
                    putString("cat-rName-translated", catNameTranslated)
                }
            }
    }

    /**
     * Returns at once; the two clear calls run later on the IO dispatcher. Both share one try
     * block, so if clearing the system wallpaper throws, the lock clear is skipped and the error
     * is dropped.
     */
    private fun clearWallpapers(wm: WallpaperManager) {
        GlobalScope.launch(Dispatchers.Main) {

            withContext(Dispatchers.IO) {
                try {
                    wm.clear(WallpaperManager.FLAG_SYSTEM)
                    wm.clear(WallpaperManager.FLAG_LOCK)
                } catch (e: Exception) {
                }
            }

        }

    }

    /**
     * Runs the MediaStore query and cursor loop on the calling thread, which is the main thread
     * when reached from onCreateView or the permission result. Does nothing when the fragment has
     * no activity.
     */
    private fun scanPhotos() {
        activity?.let {

            showProgress(R.string.scanning)
            val all3DPhotos = mutableListOf<Photo3D>()


            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME
            )
            // With no selection or sort order, this returns every external image in the provider's
            // default order.
            val cur: Cursor? = it.contentResolver.query(uri, projection, null, null, null)
            // The cursor is dereferenced without a null check.
            while (cur!!.moveToNext()) {
                val itemName =
                    cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                val id =
                    cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID))
                "id:$id - name:$itemName"


                // Builds the item's content URI by appending its row id; for example, id 42 gives
                // the external images URI followed by /42.
                val mUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
                )
                // Only the URI string and display name are kept; the depth check happens later in
                // ExifReader.
                all3DPhotos.add(Photo3D(mUri.toString(), itemName))

            }
            cur.close()

            // Every gallery image is handed over. Only those reported through onPhotoLoaded reach
            // the grid.
            ExifReader().get3DPhotosFromList(getActivity(), all3DPhotos, object : ExifCallback {

                // Dismisses the dialog only while the activity is alive, so a scan that finishes
                // after the user leaves does not touch a dead window.
                override fun onLoadingDone() {
                    activity?.let {
                        if (!it.isFinishing && !it.isDestroyed)
                            progressDialog?.dismiss()
                    }
                }

                // Assumes the grid's adapter is a PhotosRecyclerViewAdapter, which onCreateView
                // sets before any scan starts.
                override fun onPhotoLoaded(a3DPathFound: Photo3D) {
                    (mView.findViewById<RecyclerView>(R.id.list)?.adapter as PhotosRecyclerViewAdapter).addItem(
                        a3DPathFound
                    )
                }

            })

        }


    }

    /**
     * Dismisses the progress dialog before the null check, so a failed conversion still clears the
     * dialog that the tap opened.
     */
    private fun openPhotoPreview(photo3D: Photo3D?) {
        progressDialog?.dismiss()
        if (photo3D == null) {
            return
        }
        // Wraps the photo as a theme item: src carries the photo's URI string, and the name falls
        // back to an empty string when there is no display name.
        val theme = CategoryItem(
            id = -200,
            theme_name = photo3D.displayName ?: "",
            pack = "none",
            placement = -200,
            isDownloaded = 0,
            isPortrait = 5,
            grayscale = -1,
            lock = 5,
            scaleLimits = -1,
            ver = 0,
            rotationH = .5,
            rotationV = .2,
            parallax = .0,
            src = photo3D.uriString,
            thumb = 0,
            audio = 0,
            disable_double_screen = false,
            hide_after_download = false,
            hide = false


        )

        // The explicit TypeToken pins serialization to CategoryItem. The preview activity receives
        // the JSON under "photo_preview".
        val gson = Gson()
        val type = object : TypeToken<CategoryItem>() {}.type
        val itemJson = gson.toJson(theme, type)

        val intent = Intent (requireActivity(), Photo3DPreview::class.java)
        intent.putExtra("photo_preview", itemJson)
        // Request code 100 is the one onActivityResult checks.
        startActivityForResult(intent, 100)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView =
            inflater.inflate(R.layout.fragment_depth_photos_list, container, false)

        if (mView.findViewById<RecyclerView>(R.id.list) is RecyclerView) {
            with(mView.findViewById<RecyclerView>(R.id.list)) {
                // Fixed three-column grid.
                layoutManager = androidx.recyclerview.widget.GridLayoutManager(context, 3)

                setHasFixedSize(false)
                isNestedScrollingEnabled = false
                // Removes any fling listener, such as a snap helper, from the grid.
                onFlingListener = null

                // Cleared so that a recreated view starts with an empty grid. The scan refills it
                // one match at a time through onPhotoLoaded.
                photos.clear()
                adapter = PhotosRecyclerViewAdapter(
                    photos,
                    object : PhotoClickListener {
                        // Shows the "making" dialog first; it stays up until openPhotoPreview
                        // dismisses it in the callback. The photo is force-unwrapped, so the
                        // adapter must pass a non-null item.
                        override fun onPhotoClicked(photo: Photo3D?) {
                            showProgress(R.string.making)
                            ExifReader().makeWallpaperFrom3DPhoto(requireActivity(), photo!!, object :
                                WallpaperCallback {
                                override fun onResult(photo3D: Photo3D?) {
                                    openPhotoPreview(photo3D)
                                }
                            })
                        }

                    }
                )
                adapter?.notifyDataSetChanged()
            }
        }
        // Runs after the adapter is attached, because a scan may start right here and its
        // onPhotoLoaded callback casts that adapter.
        checkStoragePermission()
        return mView
    }

    /**
     * Scans at once if WRITE_EXTERNAL_STORAGE is already granted. Otherwise it requests the
     * permission, and the scan waits for onRequestPermissionsResult.
     */
    private fun checkStoragePermission() {
        activity?.let { mActivity ->
            if (ContextCompat.checkSelfPermission(
                    mActivity.applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) !== PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1971
                )
            } else
                scanPhotos()
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Scans only for request 1971 with the first result granted. A denial or cancelled request
        // leaves the grid empty.
        if (requestCode == 1971 && grantResults.isNotEmpty() && grantResults[0] === PackageManager.PERMISSION_GRANTED) {
            scanPhotos()
        }
    }

    /**
     * The argument is a string resource id shown as the dialog's message. Any earlier dialog is
     * dismissed first, so only one progress dialog exists at a time.
     */
    private fun showProgress(i: Int) {
        if (activity!!.isFinishing) {
            return
        }
        progressDialog?.dismiss()
        val inflater = this.layoutInflater
        val content = inflater.inflate(R.layout.progress_dialog, null)
        (content.findViewById(ViewIds.progressMessage) as TextView).text = getString(i)
        (content.findViewById(ViewIds.progressBar) as ProgressBar).isIndeterminate = true
        // Cancelable, so the user can dismiss it with back while a scan or conversion continues.
        progressDialog = DialogBuilder(requireActivity())
            .setView(content)
            .setCancelable(true)
            .show()

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Needs both the request code and the preview's result code to be 100. The theme JSON
        // comes back under the "object" extra.
        if (requestCode == 100 && resultCode == 100) {
            val item = data?.getStringExtra("object")
            item?.let {
                applyThemeFromJson(it)
            }
        }
    }

    /**
     * Chooses a path from the mode and the current wallpaper. In mode 1 with this app's live
     * wallpaper active, a lock id below 1 opens the screen choice, while a positive lock id clears
     * both wallpapers and opens the double-mode dialog. In mode 1 with another wallpaper active,
     * the theme is saved before the double-mode dialog opens.
     */
    fun applyThemeFromJson(itemJson: String) {
        if (activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }
        activity?.let {
            // Defaults to 0, so any mode other than 1 takes the single-screen path.
            val mode = PreferenceManager.getDefaultSharedPreferences(it.applicationContext).getInt("pref_mode", 0)

            val wallpaperManager = WallpaperManager.getInstance(it)
            val savedL = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK)
            val saved = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)

            var savedWallpaperInfo: WallpaperInfo? = null
            try {
                // Exceptions are ignored and leave this null, which routes the call as though
                // another app's wallpaper were active.
                savedWallpaperInfo = wallpaperManager.wallpaperInfo
            } catch (ignored: Exception) {
            }

            if (mode == 1) {

                if (savedWallpaperInfo != null && savedWallpaperInfo.packageName == it.packageName && savedL < 1) {
                    showSelectScreenDialog(itemJson)
                } else if (savedWallpaperInfo != null && savedWallpaperInfo.packageName == it.packageName && savedL > 0) {
                    clearWallpapers(wallpaperManager)
                    showDoubleModeDialog(itemJson)

                } else if (savedWallpaperInfo != null && savedWallpaperInfo.packageName == it.packageName) {

                    clearWallpapers(wallpaperManager)
                    showSelectScreenDialog(itemJson)
                } else {
                    // commit writes the theme synchronously, before the dialog can lead to the
                    // wallpaper picker.
                    PreferenceManager.getDefaultSharedPreferences(it.applicationContext).edit().putString("current_theme", itemJson).commit()
                    showDoubleModeDialog(itemJson)
                }

            } else {
                // Single-screen mode: if this app's wallpaper is already active, only confirmation
                // is needed. Otherwise the theme is saved and the system live wallpaper picker
                // opens.
                if (savedWallpaperInfo != null && savedWallpaperInfo.packageName == it.packageName) {
                    showSetWallpaperDialog(itemJson)
                } else {
                    PreferenceManager.getDefaultSharedPreferences(it.applicationContext).edit().putString("current_theme", itemJson).commit()
                    // Preselects this app's wallpaper component, named as the package name plus
                    // ".GrublWallpaper".
                    val intent =
                        Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    intent.putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(
                            it.packageName,
                            it.packageName + ".GrublWallpaper"
                        )
                    )

                    try {
                        startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        // Shown when no activity on the device handles the live wallpaper picker
                        // intent.
                        MyToast().show(
                            it as AppCompatActivity,
                            "Live wallpapers not supported!",
                            MyToast.ToastType.ERROR
                        )
                    }

                }
            }

        }

    }

    /**
     * The positive (home) button saves the theme as "current_theme". The neutral (lock) button
     * saves it as "current_theme_2".
     */
    private fun showSelectScreenDialog(theme: String) {
        if (activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }
        activity?.let { mActivity ->
            DialogBuilder(mActivity).setTitle(getString(R.string.select_screen_title))
                .setMessage(getString(R.string.select_screen_msg, "3D Photo From Gallery"))
                .setNeutralText(getString(R.string.select_screen_btn_lock)).setPositiveText(
                    getString(R.string.select_screen_btn_home)
                )
                .setCancelable(true)
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        activity?.let {
                            PreferenceManager.getDefaultSharedPreferences(mActivity.applicationContext).edit()
                                .putString("current_theme", theme).commit()
                        }
                    }
                })
                .setNeutralListener(object : DialogCallback {
                    override fun onClick() {
                        activity?.let {
                            PreferenceManager.getDefaultSharedPreferences(mActivity.applicationContext).edit()
                                .putString("current_theme_2", theme).commit()
                        }
                    }
                })
                .show()

        }
    }

    /**
     * Confirming saves the theme as "current_theme" and then opens the live wallpaper picker for
     * this app's component.
     */
    private fun showDoubleModeDialog(theme: String) {
        activity?.let { mActivity ->
            DialogBuilder(mActivity).setTitle(getString(R.string.double_mode_title))
                .setMessage(getString(R.string.double_mode_msg))
                .setPositiveText(getString(R.string.double_mode_btn_ok))
                .setCancelable(true)
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        activity?.let {
                            PreferenceManager.getDefaultSharedPreferences(mActivity.applicationContext).edit()
                                .putString("current_theme", theme).commit()
                            val intent =
                                Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                            intent.putExtra(
                                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                ComponentName(
                                    mActivity.packageName,
                                    mActivity.packageName + ".GrublWallpaper"
                                )
                            )
                            try {
                                // Qualified because the call sits inside an anonymous
                                // DialogCallback, where a bare startActivity would not resolve to
                                // the fragment.
                                this@DepthPhotosList.startActivity(intent)
                            } catch (_: ActivityNotFoundException) {
                                MyToast().show(
                                    this@DepthPhotosList.activity as AppCompatActivity,
                                    "Live wallpapers not supported!",
                                    MyToast.ToastType.ERROR
                                )
                            }
                        }
                    }
                })
                .show()
        }
    }

    /**
     * Dismisses any earlier confirmation dialog so repeated preview results do not stack dialogs.
     * Only the positive button saves the theme; the neutral button leaves the saved theme
     * unchanged.
     */
    private fun showSetWallpaperDialog(theme: String) {
        themeDialog?.dismiss()
        if (activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }

        activity?.let {
            themeDialog = DialogBuilder(it).setTitle("3D Photo From Gallery")
                .setMessage(getString(R.string.set_prompt, "3D Photo From Gallery"))
                .setNeutralText(getString(R.string.no)).setPositiveText(getString(R.string.ok))
                .setCancelable(true)
                .setPositiveListener(object : DialogCallback {
                    override fun onClick() {
                        PreferenceManager.getDefaultSharedPreferences(it.applicationContext).edit()
                            .putString("current_theme", theme).commit()
                    }
                })
                .setNeutralListener(object : DialogCallback {
                    override fun onClick() {

                    }
                })
                .show()
        }
    }

}
