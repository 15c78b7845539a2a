/*
 * Gives tests the Robolectric application and a wait that polls a condition while keeping the
 * paused main looper running.
 */
package ar.com.obdefen.smarttv.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper, its clock clockMs ahead every 20 ms, until the condition holds; fails after the timeout. */
fun waitUntil(what: String, timeoutMs: Long = 15000, clockMs: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // The real sleep gives socket threads time to work, and idleFor then runs main-looper
        // tasks due within clockMs of fake time.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(clockMs, TimeUnit.MILLISECONDS)
    }
}
