/*
 * Lists ringtones, streams a preview of one at a time through a single MediaPlayer, and downloads
 * a row's file, first showing a reward dialog when the row is locked. Row clicks go through
 * selectedHolder: choosing a different row resets the old row and stops playback, then the click
 * toggles between stopRingtone and playRingtone. playRingtone prepares the stream asynchronously;
 * once prepared it starts playback and a Timer that pushes the position into the selected row's
 * progress bar until the player stops or completes. Downloads run through a per-holder Mp3Handler
 * whose percent progress fills the same bar, and results go to the optional callback. Recycling a
 * holder cancels its download and, if it was selected, stops playback.
 */
package mirilor.com.grubl.live.wallpapers3d.ringtones

import android.app.Activity
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.data.Mp3DownloadCallback
import mirilor.com.grubl.live.wallpapers3d.data.Mp3Handler
import mirilor.com.grubl.live.wallpapers3d.data.RingToneListItem
import mirilor.com.grubl.live.wallpapers3d.utils.AssetsHelper
import mirilor.com.grubl.live.wallpapers3d.utils.MediaPlayerUtils
import mirilor.com.grubl.live.wallpapers3d.utils.PremiumManager
import mirilor.com.grubl.live.wallpapers3d.utils.RewardAdManager
import mirilor.com.grubl.live.wallpapers3d.utils.RewardDialog

import log.Logger

import java.util.Timer
import java.util.TimerTask

class RingtoneListAdapter(
    val activity: Activity,
    private val items: List<RingToneListItem>,
    private val downloadCallback: RingtoneDownloadCallback?,
    private val mode: Int,
    private val folder: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This stays 0, so getItemViewType returns the same type for every row and onCreateViewHolder
     * always builds a RingtoneViewHolder.
     */
    private var viewType = 0
    var mediaPlayer: MediaPlayer? = null
        private set
    private val sortOrder = 1
    /**
     * Advances once per bind rather than per position, so a row's colour depends on bind order and
     * a rebound row may change colour.
     */
    private var colorIndex = 0
    private val colorIds = arrayOf(
        R.color.whiteTrans20,
        R.color.whiteTrans40,
        R.color.greenTransDark40,
        R.color.orangeTrans40,
        R.color.violetTrans20,
        R.color.blueTrans20
    )
    /**
     * Set to true as soon as playRingtone is called, before preparation finishes, so a second
     * click on the same row while loading stops instead of restarting.
     */
    var isPlaying = false
        private set
    private var progressTimer: Timer? = null
    /**
     * The row that owns the playback visuals; the prepared, completion and timer callbacks update
     * whichever holder is selected when they run.
     */
    var selectedHolder: RingtoneViewHolder? = null
    /**
     * One dialog is shared by every row; each preview click on a locked row replaces its listeners
     * with ones bound to that row's item.
     */
    private val rewardDialog = RewardDialog(activity)

    inner class RingtoneViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val rootView = mView
        val titleText: TextView = itemView.findViewById(R.id.titleText)
        val keywordsText: TextView = itemView.findViewById(R.id.keywordsText)
        val playIcon: ImageView = itemView.findViewById(R.id.playIcon)
        val previewButton: ImageView = itemView.findViewById(R.id.previewButton)
        val durationText: TextView = itemView.findViewById(R.id.durationText)
        val lockLabel: TextView = itemView.findViewById(R.id.lockLabel)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val loadingBar: ProgressBar = itemView.findViewById(R.id.loadingBar)
        var downloadHandler: Mp3Handler? = null
            private set

        init {
            loadingBar.visibility = View.INVISIBLE
            rootView.setOnClickListener {
                val item = it.tag as RingToneListItem
                // On a different row the old row is reset and playback stopped, which clears
                // isPlaying, so the branch below starts the new item; clicking the same row just
                // toggles.
                if (selectedHolder != this@RingtoneViewHolder) {
                    selectedHolder?.apply {
                        playIcon.setImageResource(R.drawable.ic_play)
                        progressBar.progress = 0
                        loadingBar.visibility = View.INVISIBLE
                    }
                    selectedHolder = this@RingtoneViewHolder
                    stopRingtone()
                }

                if (isPlaying) {
                    stopRingtone()
                    selectedHolder?.playIcon?.setImageResource(R.drawable.ic_play)
                } else {
                    selectedHolder?.playIcon?.setImageResource(R.drawable.ic_stop)
                    selectedHolder?.loadingBar?.visibility = View.VISIBLE
                    playRingtone(item)
                }
            }
        }

        // Stops any preview first and rescales the bar to percent (max 100), since during playback
        // its max is the clip length in milliseconds.
        fun startDownload(item: RingToneListItem) {
            stopRingtone()
            progressBar.max = 100
            // The handler is kept on the holder so onViewRecycled can cancel a download still
            // running for this row.
            val downloadHandler = Mp3Handler().also {
                this.downloadHandler = it
            }
            downloadHandler.download(activity, item, object : Mp3DownloadCallback {
                override fun onProgress(progress: Int) {
                    progressBar.progress = progress
                }

                override fun onComplete(status: Int, bytes: ByteArray, uri: Uri) {
                    // The bar is reset before the status, bytes and uri are handed unchanged to
                    // the adapter's callback.
                    progressBar.progress = 0
                    downloadCallback?.onDownloaded(item, status, bytes, uri)
                }
            })
        }

        override fun toString(): String = super.toString() + " '" + titleText.text + "'"
    }

    /**
     * Stop and release each have their own try, so a player whose stop throws is still released,
     * and the flag and selected row are reset either way.
     */
    fun stopRingtone() {
        cancelProgressTimer()
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
        }
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
        }
        isPlaying = false
        selectedHolder?.progressBar?.progress = 0
        selectedHolder?.loadingBar?.visibility = View.INVISIBLE
        selectedHolder?.playIcon?.setImageResource(R.drawable.ic_play)
    }

    fun playRingtone(item: RingToneListItem) {
        try {
            // Releasing the previous player before creating a new one keeps at most one stream
            // open.
            mediaPlayer?.release()
        } catch (e: Exception) {
        }
        isPlaying = true
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
        }
        // Builds, only for the log line, the same URL passed to setDataSource: base URL, then
        // "/ringtones/", then the resolved file name.
        val sb = StringBuilder()
        sb.append("")
        sb.append(Servers.getHttpsBaseUrl())
        sb.append("/ringtones/")
        sb.append(AssetsHelper.resolveFileName(item.fileName))
        Logger.log("play ringtone: " + sb.toString())
        mediaPlayer?.setDataSource(
            Servers.getHttpsBaseUrl() + "/ringtones/" + AssetsHelper.resolveFileName(item.fileName)
        )
        // Once prepared, the spinner is hidden and the bar max is set to the duration in
        // milliseconds, so currentPosition can be written to it directly.
        mediaPlayer?.setOnPreparedListener { player ->
            mediaPlayer?.start()
            selectedHolder?.loadingBar?.visibility = View.INVISIBLE
            selectedHolder?.progressBar?.max = player.duration
            startProgressTimer(player.duration)
        }
        // Completion resets the flag, icon and bar without releasing the player; release happens
        // on the next stop or play.
        mediaPlayer?.setOnCompletionListener {
            isPlaying = false
            selectedHolder?.playIcon?.setImageResource(R.drawable.ic_play)
            selectedHolder?.progressBar?.progress = 0
            cancelProgressTimer()
        }
        mediaPlayer?.prepareAsync()
    }

    /**
     * TimerTask runs on a background thread, so each tick posts to the main looper before touching
     * the player or views. A duration under 100 ms (or unknown, -1) still ticks every millisecond.
     */
    private fun startProgressTimer(duration: Int) {
        cancelProgressTimer()
        progressTimer = Timer().apply {
            // The period is one hundredth of the duration: a 30000 ms clip ticks every 300 ms,
            // about 100 updates over the clip.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    Handler(Looper.getMainLooper()).post {
                        mediaPlayer?.apply {
                            if (MediaPlayerUtils.isPlaying(this)) {
                                // The timer ends when the position equals the duration exactly or
                                // the player is no longer playing; otherwise the bar follows the
                                // position.
                                if (currentPosition == duration) {
                                    cancelProgressTimer()
                                } else {
                                    selectedHolder?.progressBar?.progress = currentPosition
                                }
                            } else {
                                cancelProgressTimer()
                            }
                        }
                    }
                }
            }, 0L, (duration / 100).toLong().coerceAtLeast(1L))
        }
    }

    /**
     * Works when no timer exists, so stop, play, completion and each tick can call it without
     * checking first.
     */
    private fun cancelProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    /**
     * Takes seconds and returns minutes:seconds with two-digit seconds: 125 gives "2:05", 45 gives
     * "0:45", and minutes are not capped, so 3725 gives "62:05".
     */
    fun formatDuration(duration: Int): String {
        val timeOut = duration / 60
        var secondsOut = duration
        if (timeOut > 0) {
            secondsOut %= 60
        }
        val sb = StringBuilder()
        sb.append("")
        sb.append(timeOut)
        sb.append(":")
        sb.append(if (secondsOut < 10) "0$secondsOut" else "$secondsOut")
        return sb.toString()
    }

    /**
     * With the " kw= " marker, keeps the text before it, turns commas into spaces and uppercases
     * it: "rock,pop kw= x" gives "ROCK POP"; without it, returns the first comma-separated entry:
     * "rock,pop" gives "rock". Any exception yields "".
     */
    fun formatKeywords(kw: String): String {
        return try {
            if (kw.contains(" kw= "))
                kw.split(" kw= ")[0].replace(",", " ").uppercase()
            else
                kw.split(",").get(0)
        } catch (e: Exception) {
            ""
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mHolder = holder as RingtoneViewHolder
        // A position past the end is clamped to the last index; with an empty list this gives -1,
        // which the check below skips, leaving the holder unbound.
        val pos = if (position >= items.size) items.size - 1 else position
        if (pos >= 0 && pos < items.size) {
            val item = items[pos]
            mHolder.titleText.text = item.rName
            mHolder.keywordsText.text = formatKeywords(item.keywords)
            mHolder.durationText.text = formatDuration(item.duration)
            // Locked items show the label until unlocked by premium or a watched ad
            if (!item.watchAd || PremiumManager.isPremium() || RewardAdManager.unlockedIds().contains(item.id)) {
                mHolder.lockLabel.visibility = View.INVISIBLE
            } else {
                mHolder.lockLabel.visibility = View.VISIBLE
            }
            // Cycle through the card background colours
            (mHolder.rootView as CardView).apply {
                setCardBackgroundColor(activity.resources.getColor(colorIds[colorIndex]))
                ++colorIndex
                colorIndex = when {
                    colorIndex <= colorIds.size - 1 -> colorIndex
                    else -> 0
                }
            }
            mHolder.rootView.tag = item
            mHolder.previewButton.setOnClickListener {
                // The lock is judged from the label as set at bind time, so a later premium
                // purchase or unlock only takes effect after the row is rebound.
                if (mHolder.lockLabel.visibility == View.VISIBLE) {
                    rewardDialog.setOnPremiumListener {
                        PremiumManager.showPremiumScreen(activity, "reward-dialog-chooser-be-premium")
                    }
                    rewardDialog.setOnRewardListener {
                        RewardAdManager.showRewardAd(activity, item = item) {
                            // Rebinds the row where it stands now, so the lock label hides
                            // after the ad unlocks it.
                            notifyItemChanged(mHolder.bindingAdapterPosition)
                            // The download starts right after the ad callback, in the same call
                            // that requests the rebind.
                            mHolder.startDownload(item)
                        }
                    }
                    // The dialog is shown only while the activity is neither finishing nor
                    // destroyed.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        rewardDialog.show()
                    }
                } else {
                    mHolder.startDownload(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return RingtoneViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.actual_list_content_sounds,
                parent,
                false
            )
        )
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)

        // Any row leaving the window dismisses the shared dialog, even when it was opened from
        // another row.
        rewardDialog.dismiss()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        // Only the selected holder is tied to the player, so recycling any other row leaves
        // playback running.
        if (selectedHolder == holder) {
            stopRingtone()
        }
        // A row with no download started has a null handler and is skipped; exceptions from cancel
        // are swallowed so recycling continues.
        try {
            (holder as? RingtoneViewHolder)?.downloadHandler?.cancel()
        } catch (_: Exception) {
        }
    }
}
