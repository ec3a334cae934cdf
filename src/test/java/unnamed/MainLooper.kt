/*
 * Runs Robolectric's main looper for the tests and the example: ExoPlayer and the car's browser
 * make progress only while its clock advances, in small steps with a short sleep between them.
 */
package unnamed

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

// Runs the main looper for ms milliseconds of its clock, in 10 ms steps, or until until() holds.
fun idle(ms: Long, until: () -> Boolean = { false }) {
    for (step in 0 until ms / 10) {
        if (until()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }
}

fun <T> await(future: Future<T>): T {
    idle(10_000) { future.isDone }
    return future.get(1, TimeUnit.SECONDS)
}
