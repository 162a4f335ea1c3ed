/*
 * Copies Firebase Remote Config values into static fields of the companion and into three
 * default-preference booleans. Until read runs, the companion keeps the hard-coded defaults below,
 * so any code that reads them earlier sees those defaults.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The remote-config values the app runs with: the content servers, the ad pacing and whether AI
 * Dreams is on, and the flags that the screens read from the default preferences (rewarded unlocks,
 * the shop as a dialog, the rate-for-a-token row). applyFetched takes them after a successful
 * activation; applyDefaults after a failed one, when the config still answers with what it last
 * activated or else the app's XML defaults.
 */
class RemoteSettings(private val context: Context) {

    fun applyFetched() = read(FirebaseRemoteConfig.getInstance())

    fun applyDefaults() = read(FirebaseRemoteConfig.getInstance())

    private fun read(config: FirebaseRemoteConfig) {
        servers = config.getString("servers")
        usersServer = config.getString("users_server")
        // Config numbers arrive as Long and are narrowed to Int here; adsDelaySeconds and
        // adsPerToken stay Long.
        serverTimeout = config.getLong("server_timeout").toInt()
        adsEvery = config.getLong("ads_every").toInt()
        adsDelaySeconds = config.getLong("ads_delay")
        adRowInterval = config.getLong("ads_every_list").toInt()
        adsPerToken = config.getLong("ads_per_token")
        aiEnable = config.getBoolean("ai_enable")
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so screens that read these keys right after see the new values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("show_rewarded", config.getBoolean("show_rewarded"))
            .putBoolean("shopIsDialog", config.getBoolean("shopIsDialog"))
            .putBoolean("r_f_t", config.getBoolean("r_f_t")).apply()
    }

    /**
     * Shared by the whole process rather than by RemoteSettings instances, and every read
     * overwrites them.
     */
    companion object {
        var servers = "[]"
        var usersServer = "srv1ca.apphost.example"
        var serverTimeout = 5000
        var adsEvery = 5
        var adsDelaySeconds = 30L
        var adRowInterval = 2
        var adsPerToken = 5L
        var aiEnable = false
    }
}
