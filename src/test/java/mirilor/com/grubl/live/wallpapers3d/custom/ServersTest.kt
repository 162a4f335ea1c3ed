/*
 * Drives Servers.setServersFromConfig with JSON server lists and checks what it leaves in Servers'
 * shared fields: the nearest-first order for the default time zone, the server the probes settle
 * on, and the allowed flag. Each test that needs a zone swaps the JVM default zone and restores it
 * in finally, because the default is process-wide and would otherwise carry into later tests.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import mirilor.com.grubl.live.wallpapers3d.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /** Configures with each list in turn, not waiting in between; the result of the last. */
    private fun configure(vararg jsons: String): String? {
        // Each call's callback appends one result. configure returns once there are as many
        // results as lists, giving back the last one, or null when no list was given.
        val results = mutableListOf<String>()
        // Every call is made before any waiting, so a later list can arrive while an earlier one
        // is still being handled.
        for (json in jsons) Servers.setServersFromConfig(RuntimeEnvironment.getApplication(), json, "users.invalid", 1000, object : Servers.ResultCallback {
            override fun onResult(result: String, isAllowed: Boolean?) { results += result }
        })
        waitFor("each config's result") { results.size == jsons.size }
        return results.lastOrNull()
    }

    @Test
    fun nearestServerComesFirstAndAFailedProbeMovesToTheNext() {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            // The entry at 50.11, 8.68 is nearer to the Berlin zone than the one at 43.65, -79.38,
            // so DE has to sort first.
            configure("""[{"ID":"CA","ip":"ca.invalid","lat":43.65,"lng":-79.38},{"ID":"DE","ip":"de.invalid","lat":50.11,"lng":8.68}]""")
            assertEquals("Europe/Berlin", Servers.userZone.ID)
            assertEquals(listOf("DE", "CA"), Servers.nearestServers.map { it.ID })
            // Neither answers: the probes leave the nearest one for the next, and stay there.
            assertEquals("https://ca.invalid", Servers.getHttpsBaseUrl())
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun whenTwoConfigsOverlapTheLaterOneStands() {
        // The older list is long, so its pass would write last if the two ran side by side.
        val older = List(20_000) { """{"ID":"DE","ip":"de.invalid","lat":50.11,"lng":8.68}""" }.joinToString(",", "[", "]")
        // The 20,000-entry list goes in first and the one-entry list second. distinct() folds the
        // many DE copies into one, so the assertion passes only if no DE entry survives.
        configure(older, """[{"ID":"CA","ip":"ca.invalid","lat":43.65,"lng":-79.38}]""")
        assertEquals(listOf("CA"), Servers.nearestServers.map { it.ID }.distinct())
    }

    @Test
    fun theStandInIsProbedKeptAndAnswersWhetherTheZoneGetsAi() {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            val result = configure("""[{"ID":"CA","ip":"ca.invalid","lat":43.65,"lng":-79.38},{"ID":"DE","ip":"srv1ca.apphost.example","lat":50.11,"lng":8.68}]""")
            assertEquals("", result)
            // Both probes reach the nearest server, so it stays chosen; its ai_allow.json lets Europe in.
            assertEquals(0, Servers.httpsServerIndex)
            assertEquals("https://srv1ca.apphost.example", Servers.getHttpsBaseUrl())
            assertEquals(true, Servers.allowed)
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
