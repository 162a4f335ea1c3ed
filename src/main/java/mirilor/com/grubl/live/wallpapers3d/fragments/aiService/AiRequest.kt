/*
 * Lets the user type a prompt, pick one of a fixed list of art styles and optionally attach a
 * cropped reference image, then submits a generation request to a remote service. The generate
 * button stores the prompt and calls startRequest, which refreshes the hourly session counter and
 * the messaging token. It then either prompts the user to watch an ad or calls sendRequest.
 * sendRequest picks a multipart POST when an image path is set and a query-string GET otherwise;
 * both run their network work on Dispatchers.IO, parse an "ok : N" reply and report to the host
 * activity through OnAiRequestListener. The host must implement that interface, and the companion
 * create method hands out one shared instance unless a prompt and style are passed in.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.custom.StorageDirs
import mirilor.com.grubl.live.wallpapers3d.data.StyleItem
import mirilor.com.yalantis.ucrop.UCrop
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import databinding.DialogAdPromptBinding
import databinding.DialogLoadingBinding
import databinding.FragmentAiRequestBinding
import log.Logger

class AiRequest : Fragment(), OnStyleSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Callbacks the host activity must provide; onAttach throws when the context does not
     * implement them. onRewardResult receives the userViewedRewarded flag once the service accepts
     * a request, and onAdWatched fires from the ad prompt's OK button.
     */
    interface OnAiRequestListener {
        fun onGalleryRequested()
        fun onCameraRequested()
        fun onCropIntentReady(intent: Intent)
        fun onRewardResult(ok: Boolean)
        fun onAdWatched()
    }

    /**
     * Epoch milliseconds of the current generation session, loaded from preferences in
     * startRequest; zero means no session has been recorded yet.
     */
    private var sessionStartTime: Long = 0

    private var binding: FragmentAiRequestBinding? = null
    private var recyclerView: RecyclerView? = null
    private var styleAdapter: StyleAdapter? = null

    /**
     * Read through shouldAppendSuffix; while false, both request paths strip a trailing suffix
     * from the prompt instead of adding one.
     */
    private var appendSuffix: Boolean = false
    /**
     * Example: with appendSuffix true, "castle" is sent as "castle 3D" and "castle 3D" is left as
     * is; with it false, "castle 3D" is sent as "castle".
     */
    val suffix = " 3D"

    /**
     * Percent-encoded path of the cropped image URI. A non-null value makes sendRequest use the
     * POST path, and clearImage resets it after each accepted or busy reply.
     */
    private var imagePath: String? = null
    private var imageBytes: ByteArray? = null

    /**
     * Sent as the firebaseUser parameter; startRequest fetches a new token whenever this is null
     * or blank.
     */
    private var firebaseToken: String? = ""

    private var adDialog: Dialog? = null

    /**
     * Content type of the "image" form part in postRequest.
     */
    private val mediaType = "image/jpg".toMediaType()
    private var loadingDialog: Dialog? = null

    /**
     * Replaced on every showErrorDialog call; its OK button dismisses it and sets the field back
     * to null.
     */
    var errorDialog: Dialog? = null

    var listener: OnAiRequestListener? = null
        private set

    /**
     * These three entitlement flags are loaded in onViewCreated and re-read together by
     * onSharedPreferenceChanged when any of their keys changes.
     */
    private var unlockAll = false
    private var adsFree = false
    private var intrusiveAdsFree = false

    /**
     * Filled by loadStyles and handed to StyleAdapter as the same list object, so list positions
     * match adapter positions.
     */
    private val styles = mutableListOf<StyleItem>()
    private var styleCallback: OnStyleSelectedListener? = null

    /**
     * Name of the chosen style, sent as extraData; "None" (the default) is sent as an empty
     * string.
     */
    var style = "None"
    var prompt = ""
    /**
     * Set only by create when both a prompt and a style are supplied; onViewCreated then writes
     * prompt back into the input field.
     */
    var restorePrompt = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes this fragment to StyleAdapter as the selection callback, so onStyleSelected
        // updates style.
        styleCallback = this
        binding = FragmentAiRequestBinding.inflate(inflater, container, false)
        return getBinding()?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Activity.runOnUiThread runs its block at once when already on the main thread, so the
        // preview reset inside clearImage happens while binding is still set; nulling binding
        // afterwards drops the view references.
        clearImage()

        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Only stores the name; the next request reads it as extraData.
     */
    override fun onStyleSelected(name: String) {
        style = name
    }

    /**
     * Clears first because onViewCreated calls this each time the view is rebuilt on the reused
     * instance, and duplicates would shift positions. The order fixes adapter positions: "Marvel
     * Comics" is 0, "Anime" is 17 and "None" is the last entry.
     */
    private fun loadStyles() {
        styles.clear()
        styles.add(
            StyleItem(
                "Marvel Comics", R.drawable.marvel
            )
        )
        styles.add(
            StyleItem(
                "Airbrush Art", R.drawable.airbrush
            )
        )
        styles.add(StyleItem("Fauvism", R.drawable.fauvism))
        styles.add(StyleItem("James Gurney", R.drawable.gurney))
        styles.add(StyleItem("Fantasy Art", R.drawable.fantasy_art))
        styles.add(StyleItem("Mystical", R.drawable.mystical))
        styles.add(StyleItem("Psychic", R.drawable.psychic))
        styles.add(StyleItem("Vibrant", R.drawable.vibrant))
        styles.add(StyleItem("Cyberpunk", R.drawable.cyberpunk))
        styles.add(StyleItem("Cosmic", R.drawable.cosmic))
        styles.add(StyleItem("Canvas Painting", R.drawable.canvas))
        styles.add(StyleItem("Psychedelic", R.drawable.psychedelic))
        styles.add(StyleItem("Steampunk", R.drawable.steampunk))
        styles.add(StyleItem("Quilling", R.drawable.quilling))
        styles.add(StyleItem("Horror", R.drawable.horror))
        styles.add(StyleItem("Ghibli", R.drawable.ghibli))
        styles.add(StyleItem("Retro", R.drawable.retro))
        styles.add(StyleItem("Anime", R.drawable.anime))
        styles.add(StyleItem("Etching", R.drawable.etching))
        styles.add(StyleItem("Synthwave", R.drawable.synthwave))
        styles.add(StyleItem("Dali", R.drawable.dali))
        styles.add(StyleItem("Arcimboldo", R.drawable.arcimboldo))
        styles.add(StyleItem("G. Rombouts", R.drawable.g_rombouts))
        styles.add(StyleItem("Jim Burns", R.drawable.jim_burns))
        styles.add(StyleItem("Hildebrandt", R.drawable.hildebrandt))
        styles.add(StyleItem("A.H.O.", R.drawable.a_h_o))
        styles.add(StyleItem("None", R.drawable.none))
    }

    /**
     * Per-session generation count above which startRequest shows the ad prompt instead of
     * sending; startRequest reloads it from preferences (default 10) before each comparison.
     */
    private var maxInterstitial: Long = 0
    /**
     * Loaded from "this_session_gen" in startRequest; this fragment writes it back only as 0 when
     * a session restarts.
     */
    private var generationCount: Int = 0

    /**
     * Returns early if the activity is gone or finishing, and dismisses any earlier prompt so only
     * one is open. Neither button sends a request directly: OK dismisses, notifies the listener
     * and then calls AdManager().show("admob"), while No only dismisses.
     */
    private fun showWatchAdDialog() {
        val activity = this@AiRequest.activity ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        if (adDialog != null) {
            adDialog!!.dismiss()
        }
        // Joins two string resources with "?\n" so the ad offer sits on its own line below the
        // question.
        val message = getString(R.string.create_desc) + "?\n" + getString(R.string.watch_ad)
        val pBinding = DialogAdPromptBinding.inflate(
            layoutInflater
        )
        val layout: View = pBinding.root
        adDialog = DialogBuilder(activity)
            .setMessage(message)
            .setView(layout)
            .setCancelable(true)
            .setCanceledOnTouchOutside(true)
            .show()

        pBinding.okButton.text = getString(R.string.ads_ok)
        pBinding.noButton.text = getString(R.string.no)


        pBinding.okButton.setOnClickListener(View.OnClickListener {
            adDialog?.dismiss()
            if (this@AiRequest.listener != null) {
                this@AiRequest.listener!!.onAdWatched()
            }
            AdManager().show("admob")
        })

        pBinding.noButton.setOnClickListener(View.OnClickListener {
            adDialog?.dismiss()
        })
    }

    /**
     * Dismisses the loading dialog first so the error is not left behind it, then builds and shows
     * a cancelable dialog with a single OK button.
     */
    private fun showErrorDialog(error: String) {
        val activity = this@AiRequest.activity ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()

        }

        errorDialog = DialogBuilder(activity)
            .setCancelable(true)
            .setMessage(error)
            .setPositiveText(getString(R.string.ok))
            .setPositiveListener(object : DialogCallback {
                // Clears the field as well, so the next call starts from a null errorDialog.
                override fun onClick() {
                    if (errorDialog != null) {
                        errorDialog!!.dismiss()
                    }
                    errorDialog = null
                }
            })
            .create()
        if (errorDialog != null) {
            errorDialog!!.show()
        }
    }

    /**
     * Cancelable, so the user can close it during a request; the generate and camera buttons stay
     * disabled until setBusyOnUi(false) runs. The progress bar is indeterminate because neither
     * request path reports progress.
     */
    private fun showLoadingDialog() {
        val activity = this@AiRequest.activity ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        val dBinding = DialogLoadingBinding.inflate(
            layoutInflater
        )
        val layout: View = dBinding.root
        dBinding.messageText.text = getString(
            R.string.contacting_ai_artists
        )

        dBinding.progressBar.isIndeterminate = true

        // Kept in the field so setBusyOnUi(false) and showErrorDialog can dismiss it later.
        loadingDialog = DialogBuilder(activity)
            .setCustomView(layout)
            .setCancelable(true)
            .create()
        loadingDialog?.show()
    }

    /**
     * Resetting imagePath makes the next sendRequest use the GET path. The preview is first set to
     * a null URI and then to the "none" drawable, and the placeholder text is shown again.
     */
    private fun clearImage() {
        imagePath = null
        imageBytes = null
        activity?.runOnUiThread {
            getBinding()?.imagePreview?.setImageURI(null)
            getBinding()?.imagePreview?.setImageResource(R.drawable.none)
            getBinding()?.placeholderText?.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadStyles()

        // Entitlement flags come from the default shared preferences, each defaulting to false.
        unlockAll = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("unlock_all", false)
        adsFree = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("user_is_ads_free", false)
        intrusiveAdsFree =
            PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("user_is_intrusive_ads_free", false)

        if (activity != null) {
            // Entitled users get 4. Everyone else gets "maxInterstitialAI" from preferences, or 10
            // if it is missing.
            maxInterstitial = if (unlockAll || adsFree || intrusiveAdsFree) {
                4L
            } else {
                PreferenceManager.getDefaultSharedPreferences(
                    activity!!
                ).getLong("maxInterstitialAI", 10L)
            }
        }

        recyclerView = getBinding()?.stylesList

        if (recyclerView != null) {
            // With HORIZONTAL orientation the span count of 2 means two rows that scroll sideways.
            recyclerView!!.layoutManager =
                GridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false)

            styleAdapter = StyleAdapter(context, styles, styleCallback)
            recyclerView!!.adapter = styleAdapter
            styleAdapter?.notifyDataSetChanged()
            // The list shows the style that the next request sends (kept by this reused fragment).
            styleAdapter?.selected = if (style == "None") -1 else styles.indexOfFirst { it.name == style }
            // selected is -1 both for "None" and for any name not in styles, since indexOfFirst
            // returns -1 when nothing matches.
            recyclerView!!.scrollToPosition(styleAdapter!!.selected)
        }

        if (restorePrompt) {
            getBinding()?.promptInput?.setText(prompt)
        }

        getBinding()?.generateButton?.setOnClickListener(View.OnClickListener {
            // The prompt is stored even when blank, but only non-blank text starts a request.
            prompt = getBinding()?.promptInput?.text.toString()
            if (!getBinding()?.promptInput?.text.isNullOrBlank()) {
                startRequest()
            }
        })
        getBinding()?.galleryLayout?.setOnClickListener(View.OnClickListener {
            if (listener != null) {
                listener!!.onGalleryRequested()
            }
        })
        getBinding()?.cameraButton?.setOnClickListener(View.OnClickListener {
            if (listener != null) {
                listener!!.onCameraRequested()
            }
        })
    }

    /**
     * Only the three entitlement keys are handled, and all three flags are re-read together.
     * requireActivity needs the fragment to be attached when the change arrives.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        key?.let {
            when (it) {
                "unlock_all", "user_is_ads_free", "user_is_intrusive_ads_free" -> {
                    unlockAll = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("unlock_all", false)
                    adsFree = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("user_is_ads_free", false)
                    intrusiveAdsFree =
                        PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("user_is_intrusive_ads_free", false)
                }
            }
        }
    }

    /**
     * Throws RuntimeException when the host does not implement OnAiRequestListener, so listener is
     * always set while attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnAiRequestListener) {
            listener = context
        } else {
            throw RuntimeException("must implement onAiRequestListener")
        }
    }

    private fun getBinding(): FragmentAiRequestBinding? {
        return binding
    }

    /**
     * Posts to the UI thread so it can be called from the IO dispatcher. Busy shows the loading
     * dialog and disables generate and camera; the gallery row stays clickable.
     */
    private fun setBusyOnUi(busy: Boolean) {
        val activity = this@AiRequest.activity ?: return
        activity.runOnUiThread {
            if (busy) {
                showLoadingDialog()
                getBinding()?.generateButton?.isEnabled = false
                getBinding()?.cameraButton?.isEnabled = false
            } else {
                loadingDialog?.dismiss()
                loadingDialog = null
                getBinding()?.generateButton?.isEnabled = true
                getBinding()?.cameraButton?.isEnabled = true
            }
        }

    }

    /**
     * Sets the busy state on Main, then builds the query and reads the reply on IO. Any exception,
     * including a non-numeric task count, ends in the generic service error dialog.
     */
    private fun getRequest(userViewedRewarded: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            setBusyOnUi(true)

            var extraData:String = ""

            if (style != null && !style.isNullOrBlank() && style != "None") {
                extraData = style
            }


            withContext(Dispatchers.IO) {
                var desc: String = ""

                // The suffix rule is the same as in postRequest; see the example on suffix.
                if(shouldAppendSuffix()){
                    if(!prompt.endsWith(suffix)){
                        desc = prompt + suffix
                    }else{
                        desc = prompt
                    }
                }else{
                    if(prompt.endsWith(suffix)){
                        desc = prompt.removeSuffix(suffix)
                    }else{
                        desc = prompt
                    }
                }

                try {
                    // Each name and value is URL-encoded and the pairs are joined with "&". The
                    // first pair is appended straight after Servers.getRequestAiUrl with no
                    // separator added.
                    val url =
                        Servers.getRequestAiUrl() + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(
                            "YOUR_API_KEY",
                            "UTF-8"
                        ) + "&" + URLEncoder.encode("description", "UTF-8") + "=" + URLEncoder.encode(
                            desc,
                            "UTF-8"
                        ) + "&" + URLEncoder.encode("extraData", "UTF-8") + "=" + URLEncoder.encode(
                            extraData,
                            "UTF-8"
                        ) + "&" + URLEncoder.encode("firebaseUser", "UTF-8") + "=" + URLEncoder.encode(
                            this@AiRequest.firebaseToken,
                            "UTF-8"
                        )

                    val connection = URL(url).openConnection() as HttpsURLConnection
                    connection.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                    connection.requestMethod = "GET"
                    // Connect timeout of 30 s; the request is a plain GET with no body.
                    connection.connectTimeout = 30000

                    // Lines are concatenated with no separators, so a multi-line reply becomes one
                    // string before the prefix check. HttpsURLConnection.getInputStream throws
                    // IOException for HTTP error codes, and that lands in the catch below.
                    BufferedReader(InputStreamReader(connection.inputStream)).use { `in` ->
                        var inputLine: String?
                        val response = StringBuffer()

                        inputLine = `in`.readLine()
                        while (inputLine != null) {
                            response.append(inputLine)
                            inputLine = `in`.readLine()
                        }
                        `in`.close()

                        val resp = response.toString()

                        // the reply is "ok : <pending tasks>"; more than one means the service is busy
                        if (!resp.isNullOrEmpty() && resp.startsWith("ok :")) {

                            // Example: "ok : 3" splits into "ok " and " 3"; removing spaces gives
                            // "3", which becomes 3.0 and then 3. Since 3 > 1, the busy dialog is
                            // shown. "ok : 1" gives 1 and counts as accepted.
                            val parts = resp.split(":")

                            val tasksRaw = parts[1].replace(" ", "").toDouble()
                            val tasks = tasksRaw.toInt()
                            // Busy: the loading state ends, the error dialog appears and the
                            // attached image is dropped.
                            if (tasks > 1) {

                                setBusyOnUi(false)

                                activity?.runOnUiThread {
                                    showErrorDialog(getString(R.string.ai_artists_busy))
                                    clearImage()
                                }


                            } else {
                                // Accepted: the image is cleared and the host gets the flag.
                                // startRequest passes false on every call.
                                activity?.runOnUiThread {
                                    setBusyOnUi(false)
                                    clearImage()
                                    listener?.onRewardResult(userViewedRewarded)
                                }


                            }
                        } else {
                            // Any reply not starting with "ok :" is treated as a service error;
                            // the image is kept in this case.
                            setBusyOnUi(false)
                            activity?.runOnUiThread {
                                showErrorDialog(getString(R.string.ai_service_error))
                            }
                        }
                    }
                } catch (e: Exception) {
                    setBusyOnUi(false)
                    activity?.runOnUiThread {
                        showErrorDialog(
                            getString(R.string.ai_service_error)
                        )
                    }
                }
            }
        }
    }

    /**
     * Same flow as getRequest but sent as a multipart form with the image file. It relies on
     * imagePath being non-null, which sendRequest checks; a null value throws inside the try and
     * shows the generic error.
     */
    private fun postRequest(userViewedRewarded: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            setBusyOnUi(true)

            withContext(Dispatchers.IO) {

                Logger.log(
                    "postRequest: " + Servers.getRequestAiPostUrl()
                )
                try {

                    var extraData:String = ""

                    if (style != null && !style.isNullOrBlank() && style != "None") {
                        extraData = style
                    }
                    var desc: String = ""

                    if(shouldAppendSuffix()){
                        if(!prompt.endsWith(suffix)){
                            desc = prompt + suffix
                        }else{
                            desc = prompt
                        }
                    }else{
                        if(prompt.endsWith(suffix)){
                            desc = prompt.removeSuffix(suffix)
                        }else{
                            desc = prompt
                        }
                    }

                    // A new client is built on each call, with a 15 s connect timeout.
                    val client =
                        OkHttpClient().newBuilder().connectTimeout(15, TimeUnit.SECONDS).build()


                    val image = File(imagePath!!)


                    val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("key", "YOUR_API_KEY").addFormDataPart("description", desc)
                        .addFormDataPart("extraData", extraData)
                        .addFormDataPart("firebaseUser", this@AiRequest.firebaseToken ?: "")
                        .addFormDataPart("image", "ref-image.jpg", image.asRequestBody(this@AiRequest.mediaType))
                        .build()

                    val request = Request.Builder().url(
                        Servers.getRequestAiPostUrl()
                    ).post(requestBody).build()
                    // use closes the response. A non-2xx status throws IOException, which the
                    // outer catch turns into the generic error dialog.
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("Unexpected code " + response.body!!.string())
                        val resp = response.body!!.string()
                        if (!resp.isNullOrEmpty() && resp.startsWith("ok :")) {

                            val parts = resp.split(":")

                            // Same "ok : N" parsing as getRequest; for example "ok :0" gives 0
                            // tasks and is accepted.
                            val tasksRaw = parts[1].replace(" ", "").toDouble()
                            val tasks = tasksRaw.toInt()

                            if (tasks > 1) {

                                setBusyOnUi(false)
                                activity?.runOnUiThread {
                                    showErrorDialog(getString(R.string.ai_artists_busy))
                                    clearImage()
                                }

                            } else {
                                activity?.runOnUiThread {
                                    setBusyOnUi(false)
                                    clearImage()
                                    listener?.onRewardResult(userViewedRewarded)
                                }
                            }
                        } else {
                            setBusyOnUi(false)
                            activity?.runOnUiThread {
                                showErrorDialog(getString(R.string.ai_service_error))
                            }
                        }
                    }
                } catch (e: Exception) {
                    setBusyOnUi(false)
                    activity?.runOnUiThread {
                        showErrorDialog(getString(R.string.ai_service_error))
                    }
                }
            }
        }
    }

    /**
     * Builds a crop intent and hands it to the host through onCropIntentReady; the fragment does
     * not start it. Output is always workDir/cropped.jpg as JPEG with a 1:2 aspect ratio, scaled
     * to at most 240x480.
     */
    fun launchCropper(pathToImageToCrop: Uri) {
        Logger.log(
            "onGalleryPermissionGranted: will launch cropper"
        )
        if (activity == null) return

        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setHideBottomControls(true)

        try {
            // Removes any earlier crop result at the fixed output path; a failed delete is
            // ignored.
            val file = File(StorageDirs.workDir(requireContext()), "cropped.jpg")
            file.delete()
        } catch (ignored: Exception) {

        }

        val uCropIntent =
            UCrop.of(pathToImageToCrop, Uri.fromFile(File(StorageDirs.workDir(requireContext()), "cropped.jpg"))).withAspectRatio(
                1.0f,
                2.0f
            )
                .withOptions(options).withMaxResultSize(240, 480)

        // activity was checked non-null at the start of the method.
        listener?.onCropIntentReady(uCropIntent.getIntent(activity!!))
    }

    /**
     * Public entry point that picks the transport: multipart POST when an image is attached, GET
     * otherwise.
     */
    fun sendRequest(userViewedRewarded: Boolean) {
        if (imagePath != null) {
            postRequest(userViewedRewarded)
        } else {
            getRequest(userViewedRewarded)
        }
    }

    /**
     * Stores the encoded path, which postRequest opens as a File, and the bytes, which no request
     * path here reads. When the fragment is attached, the preview is updated and the placeholder
     * hidden.
     */
    fun setSelectedImage(bytes: ByteArray?, path: Uri?) {
        this@AiRequest.imagePath = path?.encodedPath
        this@AiRequest.imageBytes = bytes
        if (this@AiRequest.activity != null) {

            // ImageView skips reloading when given the URI it already shows; clearing it first
            // forces a reload, which matters because every crop is written to the same cropped.jpg
            // path.
            getBinding()?.imagePreview?.setImageURI(null)
            getBinding()?.imagePreview?.setImageURI(path)
            getBinding()?.placeholderText?.visibility = View.INVISIBLE

            Logger.log(
                "cropImage: set image thumb"
            )
        }
    }

    fun shouldAppendSuffix(): Boolean {
        return appendSuffix
    }

    /**
     * Loads the token, the session count and the session start from preferences, restarting the
     * session when needed. It then checks entitlements and either sends the request or shows the
     * ad prompt. Only unlockAll skips the count check; adsFree and intrusiveAdsFree are not
     * consulted here.
     */
    private fun startRequest() {

        firebaseToken = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("firebase_token", "")
        generationCount = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("this_session_gen", 0)
        sessionStartTime = PreferenceManager.getDefaultSharedPreferences(requireContext()).getLong("this_session_started", 0)

        // a session lasts one hour; after that the generation count starts over
        if(sessionStartTime == 0L || ( (System.currentTimeMillis() - sessionStartTime) > (1000 * 60 * 60) ) ){
            sessionStartTime = System.currentTimeMillis()
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putLong("this_session_started", sessionStartTime).apply()
            generationCount = 0
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("this_session_gen", generationCount).apply()
        }

        if (firebaseToken.isNullOrBlank()) {
            // The token is fetched asynchronously and kept only in the field, not written back to
            // preferences here. A failed task shows the error dialog from both the complete and
            // the failure listeners.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        activity?.runOnUiThread(
                            Runnable {
                                showErrorDialog(
                                    getString(R.string.ai_service_error)
                                )

                            }

                        )

                        return@addOnCompleteListener
                    }


                    firebaseToken = task.result
                    activity?.runOnUiThread {
                        // Re-checks the activity because the token callback can arrive after the
                        // fragment has detached.
                        val currentActivity = activity ?: return@runOnUiThread

                        if (unlockAll) {
                            sendRequest(false)

                        } else {
                            maxInterstitial =
                                PreferenceManager.getDefaultSharedPreferences(currentActivity).getLong(
                                    "maxInterstitialAI",
                                    10L
                                )

                            // Example: with the default limit of 10, a count of 10 still sends and
                            // a count of 11 shows the ad prompt.
                            if (generationCount > maxInterstitial) {

                                showWatchAdDialog()
                            } else {

                                sendRequest(false)
                            }
                        }
                    }
                }
                .addOnFailureListener { e ->
                    activity?.runOnUiThread {
                        showErrorDialog(getString(R.string.ai_service_error))
                    }
                }
                .addOnSuccessListener { }
        } else {
           // Same gating as the token branch above, posted to the UI thread so both branches run
           // their dialogs and requests there.
           activity?.runOnUiThread {
                val currentActivity = activity ?: return@runOnUiThread

                if (unlockAll) {
                    sendRequest(false)

                } else {
                    maxInterstitial =
                        PreferenceManager.getDefaultSharedPreferences(currentActivity).getLong(
                            "maxInterstitialAI", 10L
                        )

                    if (generationCount > maxInterstitial) {
                        showWatchAdDialog()
                    } else {
                        sendRequest(false)
                    }
                }
            }
        }
    }

    /**
     * Holds one static instance that outlives its views, which is why onViewCreated restores style
     * and prompt from fields.
     */
    companion object {
        private var instance: AiRequest? = null

        /**
         * With no shards, this returns the stored instance, creating it on first use. With both
         * shards non-null, it replaces the stored instance with a new one that restores the prompt
         * and style. If only one shard is given, the existing instance is returned unchanged.
         */
        fun create(promptShard: String?, styleShard: String?): AiRequest? {

            if (instance == null)
                instance = AiRequest()
            if (promptShard != null && styleShard != null) {
                instance = AiRequest()
                instance?.restorePrompt = true
                instance?.prompt = promptShard
                instance?.style = styleShard
            }
            return instance
        }
    }
}
