/*
 * Links JUnit's run-start and run-finish events to Backend.start and Backend.stop, so each runs
 * once per test run.
 */
package backend

import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

/**
 * Starts the backend stand-in once for the whole test JVM, before the first test, and stops it after
 * the last: surefire runs this listener (pom.xml), so every test and the start command have it.
 */
class BackendRun : RunListener() {
    override fun testRunStarted(description: Description?) {
        Backend.start()
    }

    override fun testRunFinished(result: Result?) {
        Backend.stop()
    }
}
