package mirilor.com.grubl.live.wallpapers3d.ringtones

import android.media.RingtoneManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import androidx.core.view.children
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.ViewIds
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.utils.MediaPlayerUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.random.Random

/** RingTones from the menu, against a loopback HTTPS server that answers as the app's backend. */
@RunWith(RobolectricTestRunner::class)
class RingtonesTest {
    // A loopback address of its own, so ports 443 and 8443 are free whatever else runs here
    private val ip = "127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}"
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val sound = ByteArray(3000) { (it * 7).toByte() }
    private val servers = mutableListOf<HttpsServer>()
    private val defaultSockets: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var main: Main

    /** ringTonePop and ringTonesList on 8443, the files on 443, with a certificate made for the address. */
    @Before
    fun startServer() {
        val store = File.createTempFile("ringtones", ".p12").also { it.delete() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
            "-dname", "CN=$ip", "-ext", "SAN=ip:$ip", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "secret").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        store.delete()
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        for (port in listOf(443, 8443)) {
            servers += HttpsServer.create(InetSocketAddress(ip, port), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { answer(it) }
                start()
            }
        }
        // The console's server list names this server, active since an earlier run
        FirebaseRemoteConfig.setRemoteValues(mapOf("servers" to """[{"ID":"T","ip":"$ip","lng":0,"lat":0}]"""))
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_welcome", false).commit()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://$ip/ringtones/bell.mp3"), ShadowMediaPlayer.MediaInfo(3000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://$ip/ringtones/laser%20shot.mp3"), ShadowMediaPlayer.MediaInfo(50, 0))
    }

    @After
    fun stopServer() {
        servers.forEach { it.stop(0) }
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        FirebaseRemoteConfig.setRemoteValues(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        Servers.configuredServers = mutableListOf()
        Servers.nearestServers = mutableListOf()
    }

    private fun answer(exchange: HttpExchange) {
        requests += exchange.requestURI.toString()
        val path = exchange.requestURI.path
        val body = when {
            path.endsWith("/ringTonePop") -> POPULAR.toByteArray()
            path.endsWith("/ringTonesList") -> MUSIC.toByteArray()
            path.startsWith("/ringtones/") -> sound
            else -> null
        }
        exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1L)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertTrue(what())
    }

    private fun RecyclerView.holderAt(position: Int): RecyclerView.ViewHolder {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!
    }

    /** Starts Main, waits for its servers, and taps the menu's RingTones row (after Stop Ads!). */
    private fun openRingtones(): RecyclerView {
        main = Robolectric.buildActivity(Main::class.java).setup().get()
        waitFor { Servers.getHttpsBaseUrl() == "https://$ip" }
        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        menu.performItemClick(menu.expandableListAdapter.getGroupView(1, false, null, menu), 1, 1L)
        idle()
        val list = main.findViewById<RecyclerView>(R.id.ringtone_list)
        waitFor { list.adapter!!.itemCount == 2 }
        return list
    }

    @Test
    fun menuRowListsThePopularOnesThatPlayAndStopAndACategoryListsItsOwn() {
        val list = openRingtones()
        assertTrue(requests.any { it.startsWith("/Ultimate/rs/UltimateService/ringTonePop?mPackage=mirilor.com.grubl.live.wallpapers3d&key=") })
        val bell = list.holderAt(0) as RingtoneListAdapter.RingtoneViewHolder
        assertEquals("Bell", bell.titleText.text.toString())
        assertEquals(View.INVISIBLE, bell.lockLabel.visibility)

        val adapter = list.adapter as RingtoneListAdapter
        bell.itemView.performClick()
        idle()
        assertTrue(adapter.isPlaying && MediaPlayerUtils.isPlaying(adapter.mediaPlayer!!))
        // It plays to its end: the row can play it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(adapter.isPlaying)
        bell.itemView.performClick()
        idle()
        assertTrue(adapter.isPlaying)
        bell.itemView.performClick()
        idle()
        assertFalse(adapter.isPlaying || MediaPlayerUtils.isPlaying(adapter.mediaPlayer!!))
        // 50 ms long: its progress timer still gets a period
        list.holderAt(1).itemView.performClick()
        idle()
        assertTrue(MediaPlayerUtils.isPlaying(adapter.mediaPlayer!!))

        main.findViewById<RecyclerView>(R.id.ringtone_categories).holderAt(1).itemView.performClick()
        waitFor { list.adapter!!.itemCount == 1 }
        assertFalse(adapter.isPlaying)
        assertTrue(requests.any { it.startsWith("/Ultimate/rs/UltimateService/ringTonesList?") && it.endsWith("&searchField=Music") })
        val guitar = list.holderAt(0) as RingtoneListAdapter.RingtoneViewHolder
        assertEquals("MUSIC", guitar.keywordsText.text.toString())
        assertEquals("1:15", guitar.durationText.text.toString())
        assertEquals(1, main.ringtoneIndex)
    }

    @Test
    fun aLockedOneDownloadsAfterTheRewardedAdAndBecomesThePhonesRingtone() {
        val list = openRingtones()

        (list.holderAt(1) as RingtoneListAdapter.RingtoneViewHolder).previewButton.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_positive).performClick()
        idle()
        assertFalse(requests.any { it.startsWith("/ringtones/") })
        val ad = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        ad.children.filterIsInstance<Button>().first().performClick()
        // Saved among the phone's ringtones (Robolectric's media provider), and set as the ringtone
        waitFor { RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE) != null }
        val uri = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE)!!
        assertTrue(requests.contains("/ringtones/laser%20shot.mp3"))
        assertArrayEquals(sound, main.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        main.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("laser shot.mp3", it.getString(0))
            assertEquals(1, it.getInt(1))
        }
        assertEquals(View.INVISIBLE, (list.holderAt(1) as RingtoneListAdapter.RingtoneViewHolder).lockLabel.visibility)
        assertEquals(Main.ResumeMode.NONE, main.getResumeMode())
    }

    private companion object {
        const val POPULAR = """[{"id":1,"rName":"Bell","fileName":"bell.mp3","keywords":"classic,bell","duration":3,"watchAd":false},
            {"id":2,"rName":"Laser","fileName":"laser shot.mp3","keywords":"effects","duration":1,"watchAd":true}]"""
        const val MUSIC = """[{"id":3,"rName":"Guitar","fileName":"guitar.mp3","keywords":"music kw= guitar","duration":75,"watchAd":false}]"""
    }
}
