/*
 * Shows an AI-generated image and lets the user save it to the gallery, share it, or set it as the
 * device wallpaper. A fragment built by create already knows its prompt, style and file path,
 * while one built by createForWallpaper waits for broadcasts that the receiver registered in
 * onAttach delivers. Both showResult and the receiver pass a path to loadWallpaper, which
 * downloads and decodes the image off the main thread and hands it to showLoadedImage on the UI
 * thread. The stored bitmap is what the save, share and wallpaper buttons act on, and
 * setLoadingState keeps those buttons disabled until a load with status "finished" completes.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.Activity
import android.app.Dialog
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.ErrorReporter
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.ResultBinding
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class AiResult : Fragment()  {



    companion object Factory{

        /**
         * Setting resultReady to true makes the receiver ignore every broadcast, so this
         * fragment's image comes only from showResult, which onViewCreated calls with the path
         * given here.
         */
        fun create( prompt: String, file: String, style: String): AiResult{

            val result = AiResult()
            result.resultReady = true
            result.prompt = prompt
            result.filePath = file
            result.style = style

           return result

        }

        /**
         * resultReady stays false, so the receiver supplies the prompt, style, path and progress.
         */
        fun createForWallpaper(fromWallpaper: Boolean): AiResult{
            val result = AiResult()
            result.fromWallpaper = fromWallpaper
            return result
        }

    }



    private var vibrator: Vibrator? = null
    private var binding: ResultBinding? = null
    var resultReady = false
    var fromWallpaper = false
    private var dialog: Dialog? = null
    /**
     * Registered in onAttach and unregistered in onDetach, so it receives broadcasts only while
     * the fragment is attached.
     */
    private val resultReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        // Set once a "finished" status has been handled. Later broadcasts still refresh the prompt
        // and style texts, but they start no further download.
        private var delivered = false

        override fun onReceive(context: Context, intent: Intent?) {
            if (resultReady) return
            intent?.let {
                try {
                    val status = it.getStringExtra("status")
                    val prompt = it.getStringExtra("prompt")
                    val file = it.getStringExtra("file")
                    // A missing "file" extra keeps the previous filePath, so a later broadcast
                    // with no file still loads the last known path.
                    file?.let {
                        filePath = file

                    }
                    val extra = it.getStringExtra("extra")
                   "status: $status , prompt: $prompt , file: $filePath"
                    extra?.let {
                        style = extra
                    }
                    prompt?.let {
                        this@AiResult.prompt = prompt

                    }
                    binding?.promptText?.text = this@AiResult.prompt
                    binding?.styleText?.text = style
                    // The last "/" segment becomes the name used for saving and sharing; for
                    // example, "gen/a/img_1.jpg" gives "img_1.jpg". A path without "/" is used
                    // whole.
                    file?.let {
                        var split = file.split("/")
                        fileName = split[split.size-1]

                    }
                    if (delivered)
                        return
                    if (status == null)
                        return
                    // Statuses look like "progress:NN". For "progress:80" the text shows the
                    // creating2 string followed by "40%", because the value is halved.
                    if (status.contains("progress")) {
                        try{
                            activity?.let {
                                var URL_BASE = "http://ai-proxy.example"
                                // Every progress broadcast also downloads the current file as a
                                // preview. The status is not "finished", so the buttons stay
                                // disabled.
                                loadWallpaper(URL_BASE +filePath, it, status!!)
                            }
                            val split = status.split(":")
                            // A status with no ":" or a non-numeric part throws here, and the
                            // catch below swallows it. The text then keeps its old value, but the
                            // preview download launched above still runs.
                            val progress = split[1].toInt()
                            binding?.progressText?.text = getString(R.string.creating2)+" "+(progress/2).toString()+"%"
                        }
                        catch (e: java.lang.Exception){
                            "onReceive: ${e.message}"
                        }
                    }



                    try {
                        if (status == "finished"){

                            // Reads and then rewrites the per-session generation count in the
                            // default shared preferences, adding one for each "finished" status
                            // handled.
                            val gens = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("this_session_gen", 0)
                            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("this_session_gen", gens+1).apply()
                            // Set before the download starts, so a duplicate "finished" broadcast
                            // cannot launch a second download.
                            delivered = true
                            activity?.let {
                                var URL_BASE = "http://ai-proxy.example"
                                loadWallpaper(URL_BASE +filePath, it, status!!)
                            }



                        }
                    } catch (e: java.lang.Exception){

                    }

                } catch (e: java.lang.Exception) {
                }
            }

        }
    }
    var prompt = ""
    var style = ""
    var filePath = "";
    var fileName = ""

    var bitmap: Bitmap? = null;
    /**
     * Writes the bitmap as a quality-100 JPEG into a cache subfolder and exposes it through
     * FileProvider. The authority, the package name plus ".provider", must match the provider
     * declared for the app, or getUriForFile throws.
     */
    private fun shareBitmap(bitmap: Bitmap, fileName: String) {

        val dir = File(requireActivity().externalCacheDir, "our_wallpapers/")
        dir.mkdirs()
        val file = File(dir, fileName)
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }

        // The file is removed only when the VM exits normally, so shared files remain in the cache
        // while the process lives.
        file.deleteOnExit()

        val imageUri = FileProvider.getUriForFile(requireActivity(), requireContext().applicationContext.packageName + ".provider", file)

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Look what i've just created with GRUBL's artificial intelligence wallpaper engine!"
        )
        shareIntent.type = "image/jpeg"
        val chooserIntent = Intent.createChooser(shareIntent, "Share your creation!")

        // Gives read and write access on the URI to every activity that resolves the chooser
        // intent, so the chosen target can open the image.
        val resInfoList =
            requireContext().packageManager.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            requireContext().grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        shareLauncher.launch(chooserIntent)
    }

    /**
     * The launcher is registered as a property, which runs during construction, before the
     * fragment starts; registerForActivityResult requires this.
     */
    private val shareLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onShareResult)

    /**
     * The share result is ignored, so nothing changes after the share sheet closes.
     */
    private fun onShareResult(result: ActivityResult) {






    }

    class DismissListener: DialogCallback{

        override fun onClick() {

        }

    }

    /**
     * Skips the dialog when the activity is finishing or destroyed, because a dialog cannot be
     * shown on a dead window. Only the positive button applies the wallpaper; dismissing the
     * dialog does nothing.
     */
    private fun showSetWallpaperDialog(filename: String) {

        activity?.let {
            if (it.isFinishing || it.isDestroyed )
                return
            dialog =  DialogBuilder(it)
                .setCancelable(true)
                    .setMessage(getString(R.string.set_prompt, filename))
                .setNegativeText(getString(R.string.no))
                .setOnDismissListener(DismissListener())
                .setPositiveText(getString(R.string.ok))
                .setPositiveListener(object : DialogCallback{
                    override fun onClick() {
                        applyWallpaper()
                    }
                }).create()
            dialog?.show()
        }


    }

    /**
     * Predefined effects exist only on API 29 and later, so older devices get no feedback.
     * Cancelling first stops an earlier tick before the new one plays.
     */
    private fun vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
            vibrator?.cancel()
             vibrator?.vibrate(effect)
        }
    }

    /**
     * Loads with status "finished", so once the download ends the buttons are enabled.
     */
    private fun showResult() {
        activity?.let {
            binding?.promptText?.text = prompt
            binding?.styleText?.text = style
            val split = filePath.split("/")
            fileName = split[split.size - 1]
            var URL_BASE = "http://ai-proxy.example"

            loadWallpaper(URL_BASE + filePath, it, "finished")
        }

    }

    /**
     * Used as the guard for the three action buttons: true hides nothing and disables them while
     * work is running, false hides the spinner and text and enables them again.
     */
    private fun setLoadingState(on: Boolean) {
        if (on){
            binding?.progressText?.visibility = View.VISIBLE
            binding?.progressBar?.visibility = View.VISIBLE
            binding?.saveButton?.isEnabled = false
            binding?.wallpaperButton?.isEnabled = false
            binding?.shareButton?.isEnabled = false
        }
        else{
            binding?.progressBar?.visibility = View.INVISIBLE
            binding?.progressText?.visibility = View.INVISIBLE
            binding?.saveButton?.isEnabled = true
            binding?.wallpaperButton?.isEnabled = true
            binding?.shareButton?.isEnabled = true
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ResultBinding.inflate(inflater, container, false)
        return binding?.root

    }

    /**
     * Does nothing until a bitmap has loaded. Any exception from saveToGallery resets the loading
     * state and shows an error toast, because saveToGallery itself re-enables the buttons only on
     * success.
     */
    private fun onSaveClicked(result: AiResult, view: View) {

        bitmap?.let {
            result.activity?.let {
                try {
                    saveToGallery(it)
                }catch (e: java.lang.Exception){
                    setLoadingState(false)
                    MyToast().show(it, getString(R.string.error_unknown), MyToast.ToastType.ERROR)
                }


            }
        }


    }

    /**
     * Passes an empty string, so R.string.set_prompt is formatted with an empty file name.
     */
    private fun onWallpaperClicked(result: AiResult, view: View) {

        bitmap?.let {
            showSetWallpaperDialog("")
        }

    }

    /**
     * Only IOException is caught here; other exceptions from shareBitmap, such as those from
     * FileProvider, propagate.
     */
    private fun onShareClicked(result: AiResult, view: View) {

        bitmap?.let {
            try {
                shareBitmap(it, fileName)
            }catch ( e: IOException){
                e.printStackTrace()
            }

        }

    }

    /**
     * On API 29 and later the image goes through MediaStore into a DCIM subfolder; on older
     * versions it is written straight to that folder on public storage. Either way fileName is the
     * display name, and the file is a quality-100 JPEG.
     */
    private fun saveToGallery(context: Context) {

        setLoadingState(true)

        var fos: java.io.OutputStream? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver?.also { resolver ->
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Grubl AI")
                }

                val imageUri: Uri? =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                // If insert returns null, the !! throws, and onSaveClicked turns that into an
                // error toast.
                fos = resolver.openOutputStream(imageUri!!)
            }
        } else {
            val imagesDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Grubl AI"
            val file = File(imagesDir)

            // mkdir creates only the last folder, which is enough because DCIM is an existing
            // public directory.
            if (!file.exists()) {
                file.mkdir()
            }

            val image = File(imagesDir, fileName)
            fos = FileOutputStream(image)
        }
        // finally closes the stream even if compress throws. In that case the loading state is not
        // reset here but by the caller's catch.
        try {
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos?.flush()
        } finally {
            fos?.close()
        }
        setLoadingState(false)
        activity?.let { MyToast().show(it, getString(R.string.saved), MyToast.ToastType.INFO) }
    }

    /**
     * setBitmap runs on the Default dispatcher so that decoding and writing the wallpaper do not
     * block the UI. The toast appears only if the fragment is still attached, and only IOException
     * is caught.
     */
    private fun applyWallpaper() {

            val myWallpaperManager: WallpaperManager =
                WallpaperManager.getInstance(requireContext())

            CoroutineScope(Dispatchers.Main).launch {
                try {
                    withContext(Dispatchers.Default) {
                        myWallpaperManager.setBitmap(bitmap)
                    }
                    activity?.let { MyToast().show(it, getString(R.string.wallpaper_changed), MyToast.ToastType.INFO) }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }




    }

    /**
     * Every view access goes through binding?, so receiver callbacks or downloads that finish
     * after this point change nothing on screen.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Balances the registration made in onAttach, so the receiver does not outlive the fragment's
     * attachment.
     */
    override fun onDetach() {
        super.onDetach()
        activity?.unregisterReceiver(resultReceiver)
    }

    /**
     * The buttons are wired before the loading state disables them. An immediate load happens only
     * for fragments built by create; the others wait for broadcasts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        binding?.saveButton?.setOnClickListener {
            onSaveClicked(
                this,
                it
            )
        }
        binding?.wallpaperButton?.setOnClickListener {
            onWallpaperClicked(
                this,
                it
            )
        }
        binding?.shareButton?.setOnClickListener {
            onShareClicked(
                this,
                it
            )
        }
        setLoadingState(true)
        if (resultReady)
            showResult()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        val filter = IntentFilter("mirilor.com.grubl.live.wallpapers3d.aiService")
        ContextCompat.registerReceiver(context, resultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

    }


    /**
     * Allows 30 s to connect and 240 s between reads. The whole body is buffered in memory in 8
     * KiB chunks and then decoded at once. If the bytes are not a decodable image, decodeByteArray
     * returns null, and that null replaces the stored bitmap.
     */
    private fun loadWallpaper(urlString: String?, activity1: Activity, status: String) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {

                var inputStream: InputStream? = null
                var dos: DataOutputStream? = null
                var baos: ByteArrayOutputStream? = null
                var url: URL? = null
                var conn: HttpURLConnection? = null
                try {
                    url = URL(urlString)

                        conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "GET"
                        conn.setRequestProperty("Content-Type", "image/jpeg")
                        conn.requestMethod = "GET"
                        conn.doInput = true
                        conn.readTimeout = 240000
                        conn.connectTimeout = 30000


                        conn.connect()



                        conn.contentLength
                         inputStream = conn.inputStream

                        baos = ByteArrayOutputStream()
                        dos = DataOutputStream(baos)
                        var buffer = ByteArray(1024 * 8)
                        var ch = 0
                        // The loop ends when read returns -1. A read that returns zero bytes
                        // writes nothing and the loop continues.
                        while (ch != -1) {

                            ch = inputStream!!.read(buffer)
                            if (ch > 0) {

                                dos.write(buffer, 0, ch)
                                dos.flush()

                            }
                        }
                        inputStream.close()
                        val bytes = baos!!.toByteArray()


                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)



                        activity1.runOnUiThread {
                            showLoadedImage(this@AiResult, bmp, status)
                        }

                    } catch (e: java.lang.Exception) {
                    // Any failure shows the error drawable. Network-type errors are sent to
                    // ErrorReporter only when Utilities.checkNetwork(5000) returns true.
                    activity1.runOnUiThread {
                        showErrorImage(this@AiResult, activity1)
                    }
                        if (e is IOException || e is SocketTimeoutException) {
                            val utilities = Utilities()
                            if (utilities.checkNetwork(5000))
                                ErrorReporter().log(e)
                        }


                    } finally {
                        // Runs on both the success and the failure path, so the connection is
                        // always released.
                        conn?.disconnect()
                    }
                }
            }

    }

    private fun showErrorImage(aiResult: AiResult, activity1: Activity) {

        aiResult.binding?.imageView?.setImageDrawable(ContextCompat.getDrawable(activity1, R.drawable.error3))
    }

    /**
     * Only setLoadingState depends on the "finished" check. vibrate runs for every image loaded,
     * whether preview or final.
     */
    private fun showLoadedImage(aiResult: AiResult, bmp: Bitmap?, status: String) {

        aiResult.bitmap = bmp
        aiResult.binding?.imageView?.setImageBitmap(bmp)
        if (status == "finished")
        aiResult.setLoadingState(false)
        aiResult.vibrate()
    }
}
