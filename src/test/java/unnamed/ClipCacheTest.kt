/*
 * Checks ClipCache alone at a capacity of two: nothing is recorded while clips are disabled, only
 * the newest two of three captures stay, and each id acknowledges once.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ClipCacheTest {

    @Test
    fun capturesNothingUntilEnabled() {
        val cache = ClipCache(2)
        // Before configure, enabled starts false.
        assertNull(cache.captureClip())
        cache.configure(null, "0", false, "none")
        assertNull(cache.captureClip())
        assertEquals(emptyList<Any>(), cache.drainAllForResolution())
    }

    @Test
    fun dropsTheOldestPastCapacity() {
        val cache = ClipCache(2)
        cache.configure(null, "0", true, "none")
        // Ids run 1, 2, 3; the third capture drops clip 1, so the drain holds clips 2 and 3 in
        // order.
        val clips = List(3) { cache.captureClip() }
        assertEquals(clips.drop(1), cache.drainAllForResolution())
    }

    @Test
    fun unknownOrRepeatedIdChangesNothing() {
        val cache = ClipCache(2)
        cache.configure(null, "0", true, "none")
        val clip = cache.captureClip()!!
        assertFalse(cache.acknowledgeClip("unknown"))
        assertEquals(true, cache.acknowledgeClip(clip["clipId"] as String))
        assertFalse(cache.acknowledgeClip(clip["clipId"] as String))
        assertEquals(emptyList<Any>(), cache.drainAllForResolution())
    }
}
