/*
 * Tests Main's Google sign-in and its cloud backup. A login dialog starts Google's sign-in for a
 * result, and the test answers as Google's activity does. Main then uploads the wallpapers and
 * purchases of the signed-in user and restores them on a later sign-in. cloud() reads what the
 * server behind Servers.getRestoreUserUrl holds for this test's ID token. Uploads and restores
 * finish asynchronously, so their asserts wait with waitFor. tearDown signs Google out and empties
 * remote config, so each test starts signed out with default remote values.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingStandIn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SignInAndCloudTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    // The stand-in keeps backups for the whole test run, so each test has a user of its own.
    private val user = "user-" + System.nanoTime()
    /**
     * A token of three dot-separated parts. The first two are base64url without padding: a header,
     * then a payload whose sub is this test's user. The third is the literal text sig. cloud()
     * sends it as the token parameter, so each test reads only its own user's backup.
     */
    private val idToken = Base64.getUrlEncoder().withoutPadding().let {
        it.encodeToString("""{"alg":"RS256"}""".toByteArray()) + "." + it.encodeToString("""{"sub":"$user"}""".toByteArray()) + ".sig"
    }

    @Before
    fun setUp() {
        // With pref_show_login left at its default, the latest dialog after start-up is the
        // sign-in offer that the first test checks.
        prefs.edit().putBoolean("show_welcome", false).putBoolean("show_double_mode_info", true).commit()
    }

    @After
    fun tearDown() {
        BillingStandIn.reset()
        // Remote values a test set, such as shopIsDialog, are emptied so the next test reads
        // defaults.
        FirebaseRemoteConfig.setRemoteValues(emptyMap())
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut() // Google forgets the account
    }

    private fun start(): Main = Robolectric.buildActivity(Main::class.java).setup().get().also { idle() }

    private fun dialogTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_title).text.toString()

    private fun click(id: Int) {
        // Always acts on the most recent dialog, so each call must come after the dialog it
        // targets has appeared.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    /** The login dialog's button starts Google's sign-in (174), whose screen answers as Google's activity does. */
    private fun signIn(main: Main, account: GoogleSignInAccount?) {
        // The login dialog must be the latest dialog when signIn is called.
        click(R.id.dialog_positive)
        val started = shadowOf(main).nextStartedActivityForResult
        // 174 is the request code Main starts Google's sign-in with; the result below is matched
        // to it through started.intent.
        assertEquals(174, started.requestCode)
        val result = Intent()
        // An answer with an account carries it under googleSignInAccount. A cancel sends an empty
        // intent with RESULT_CANCELED.
        if (account != null) result.putExtra("googleSignInAccount", account)
        if (account != null) zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account) // Google's screen keeps it
        shadowOf(main).receiveResult(started.intent, if (account != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        idle()
    }

    /** A Google account as the library stores it, with an ID token whose subject is the test's user. */
    private fun account() = GoogleSignInAccount.zab("""{"id":"42","tokenId":"$idToken","email":"tester@example.com",
        "expirationTime":"${System.currentTimeMillis() / 1000 + 3600}","obfuscatedIdentifier":"42","grantedScopes":["email"]}""")

    /** What the stand-in holds for the user. */
    private fun cloud() = URL(Servers.getRestoreUserUrl() + "token=" + idToken).readText()

    private fun unlockWithToken(main: Main, name: String) {
        // A one-token item opens Main's unlock dialog, and its tokens button spends one token.
        main.onItemSelected(CategoryItem(id = 3, theme_name = name, tokens = 1))
        click(ViewIds.tokensButton)
    }

    @Test
    fun aSignedInUsersWallpapersAndPurchasesAreBackedUpAndASignInOnAFreshInstallRestoresThem() {
        val main = start()
        assertEquals(main.getString(R.string.first_message_thank9), dialogTitle()) // the start offers sign-in
        signIn(main, account())
        // After sign-in Main keeps the account's email in user_account.
        assertEquals("tester@example.com", prefs.getString("user_account", ""))

        unlockWithToken(main, "Red Moon")
        // The pack is recorded, not granted, so grantPurchase returns false. The pack is then
        // backed up with the unlocked wallpaper.
        assertFalse(main.grantPurchase(BillingStandIn.completePurchase("tokens_5")))
        waitFor("the wallpaper and the purchase on the stand-in") {
            cloud().let { "item_Red Moon" in it && "purchase_tokens_5_" in it }
        }

        // A relaunch keeps the sign-in that Google holds and offers no dialog for it.
        val shown = ShadowDialog.getShownDialogs().size
        val relaunched = start()
        assertEquals("tester@example.com", relaunched.signedInAccount?.email)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // Signing out from the settings screen's sign-in row lets it go there too.
        clickRow(relaunched, "Settings")
        val row = relaunched.findViewById<TextView>(ViewIds.signInText)
        assertEquals("tester@example.com", row.text.toString())
        relaunched.findViewById<View>(ViewIds.signInButton).performClick()
        assertEquals(relaunched.getString(R.string.disconnect_warn), dialogTitle())
        click(R.id.dialog_positive) // sign out
        assertNull(relaunched.signedInAccount)
        // Sign-out writes an empty string rather than removing the key; if the key were removed,
        // the null default would be returned instead.
        assertEquals("", prefs.getString("user_account", null))
        assertEquals(relaunched.getString(R.string.disconnected), row.text.toString())

        // A fresh install: nothing saved. Signing in brings both back, and the tokens with them.
        prefs.edit().remove("My Wallpapers").remove("purchases").commit()
        val again = start()
        // 2 is the token count a new install starts with.
        assertEquals(2, prefs.getInt("tokens_now", 0))
        signIn(again, account())
        waitFor("the restore") { again.myWallpapers.any { it.second.theme_name == "Red Moon" } }
        // silently: a sign-in shows no restoring dialog
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(ViewIds.progressMessage) != null })
        // 6 = 2 starting tokens + 5 restored from tokens_5 − 1 spent on Red Moon. The restore
        // brings back the spend as well as the pack.
        assertEquals(2 + 5 - 1, prefs.getInt("tokens_now", 0))
        assertEquals("6", again.findViewById<TextView>(ViewIds.tokensCount).text.toString())
    }

    @Test
    fun withoutAnAccountTheBackupButtonAsksForSignInAndWhatWasSavedMeanwhileIsUploadedOnceSignedIn() {
        // pref_show_login false keeps start-up from offering sign-in, so the test starts signed
        // out with no login dialog.
        prefs.edit().putBoolean("pref_show_login", false).commit()
        // Here shopIsDialog comes from remote config rather than the preference, and it still
        // makes the first menu row open the inline shop.
        FirebaseRemoteConfig.setRemoteValues(mapOf("shopIsDialog" to "true"))
        val main = start()
        unlockWithToken(main, "Ice Cave") // no token to send: kept in the local backup
        // The local copy is named with the same item_ prefix as the backup's keys. It disappears
        // once uploaded, so its absence marks the end of the upload.
        val kept = File(app.filesDir, "backup/item_Ice Cave")
        waitFor("the local copy") { kept.exists() }

        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        main.onGroupClick(menu, menu, 0, 0L) // Stop Ads!: the inline shop
        click(ViewIds.cloudBackupButton)
        // Without an account the backup button offers sign-in instead of backing up, and the local
        // copy stays.
        assertEquals(main.getString(R.string.first_message_thank9), dialogTitle())
        assertTrue(kept.exists())

        signIn(main, null) // Google's screen closed without an account
        assertNull(main.signedInAccount)
        // Brings the login dialog back, so signIn has a positive button to press.
        main.showLoginDialog()
        signIn(main, account())
        waitFor("the upload of the local copy") { !kept.exists() }
        assertTrue("item_Ice Cave" in cloud())

        // Signed in, the button backs up and then restores behind the restoring dialog.
        prefs.edit().remove("My Wallpapers").commit()
        main.onGroupClick(menu, menu, 0, 0L)
        click(ViewIds.cloudBackupButton)
        // The sign-in's silent restore may still write the pref, so wait for the restoring dialog itself to close.
        fun restoring() = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<TextView>(ViewIds.progressMessage) != null }
        waitFor("the restore") { prefs.getString("My Wallpapers", "")!!.contains("Ice Cave") && restoring()?.isShowing == false }
        // The last dialog with a progress message is the restoring one, and it shows the restoring
        // text.
        assertEquals(main.getString(R.string.restoring), restoring()!!.findViewById<TextView>(ViewIds.progressMessage).text.toString())
    }
}
