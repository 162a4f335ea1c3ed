package mirilor.com.grubl.live.wallpapers3d.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.AdManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import androidx.preference.PreferenceManager

class PromoNotifications : JobService()
{
    // Firebase Remote Config object
    var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * Posts the offer notification. sku rides in the tap intent, and expiresAfter goes to the
     * builder unchanged.
     */
    private fun showNotification(context: Context, sku: String, expiresAfter: Long) {
        val appName = context.getString(R.string.app_name)
        val description = context.getString(R.string.app_notif_channel)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Create the notification channel
        mNotificationManager.createNotificationChannel(
            NotificationChannel(appName, appName, importance).apply {
                this.description = description
                this.setShowBadge(true)
            }
        )
        // Set Custom Content View
        val remoteViews = RemoteViews(context.packageName, R.layout.custom_notification)
        remoteViews.setTextViewText(R.id.title, getString(R.string.special_offer_title))
        remoteViews.setTextViewText(R.id.text, getString(R.string.special_offer_desc1))
        // Intent that opens the app with the special offer
        val resultIntent = Intent(context, Main::class.java)
        // Main gets the offer flag and sku only through these extras.
        resultIntent.putExtra("special_offer", true)
        resultIntent.putExtra("sku", sku)
        // Create the TaskStackBuilder
        val stackBuilder = TaskStackBuilder.create(context).apply {
            // Add the intent
            addParentStack(Main::class.java)
            addNextIntent(resultIntent)
        }
        // Get the PendingIntent containing the entire back stack
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The second argument is the channel id and must match the channel created above.
        val notification = NotificationCompat.Builder(context, appName)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(remoteViews)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.mipmap.notif_icon_large
                )
            )
            .setBadgeIconType(1)
            .setPriority(1)
            .setTimeoutAfter(expiresAfter)
            .setContentIntent(pendingIntent)
            .build()
        // mNotificationId is a unique integer your app uses to identify the
        // notification. For example, to cancel the notification, you can pass its ID
        // number to NotificationManager.cancel().
        mNotificationManager.notify(19732, notification)
        // Runs only after an offer notification has been posted.
        AdManager().onNotificationShown()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // A missing preference counts as not unlocked, so the offer may still show.
        val unlock_all = PreferenceManager.getDefaultSharedPreferences(
                this
            ).getBoolean("unlock_all", false);
        //if we unlocked all in app purchases, make sure we dont show this ad again
        if (unlock_all) {
            // Returning false ends the job at once, with no work left pending.
            return false
        }

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // Get Remote Config instance.
                remoteConfig = FirebaseRemoteConfig.getInstance()
                // apply the settings and the in app defaults, then fetch the values
                remoteConfig?.let { config ->
                    val configSettings = FirebaseRemoteConfigSettings.Builder().build()
                    config.setConfigSettingsAsync(configSettings)
                        .addOnCompleteListener {
                            // Each step starts in the previous step's completion listener, which
                            // fires on success or failure alike. So defaults follow the settings,
                            // and the fetch runs after both.
                            config.setDefaultsAsync(R.xml.remote_config_defaults)
                                .addOnCompleteListener {
                                    remoteConfig?.let { currentConfig ->
                                        // Fetch, allowing cached values up to an hour old
                                        currentConfig.fetch(3600L)
                                            .addOnCompleteListener { fetchTask ->
                                                if (fetchTask.isSuccessful) {
                                                    currentConfig.activate()
                                                    // Reached only when the fetch succeeded; otherwise
                                                    // no notification is posted.
                                                    val showOffer = currentConfig.getBoolean("show_offer")
                                                    val expires = currentConfig.getLong("expires_after")
                                                    val offerSku = currentConfig.getString("offer_sku")
                                                    "show_offer: $showOffer expires_after: $expires offer_sku: $offerSku"
                                                    if (showOffer) {
                                                        showNotification(this@PromoNotifications, offerSku, expires)
                                                    }
                                                }
                                                // The job ends once the fetch has ended (and the
                                                // notification is posted), not before.
                                                jobFinished(params, false)
                                            }
                                            .addOnFailureListener {
                                                // Fetch failures are ignored
                                            }
                                    }
                                }
                        }
                }
            }
        }
        // Returning true keeps the job open as still working; the fetch's completion ends it
        // through jobFinished (false: no reschedule).
        return true
    }

    /**
     * A stopped job is not rescheduled.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
