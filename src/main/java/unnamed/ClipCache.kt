/*
 * Process-wide buffer of clip captures. configure keeps the settings that later captures record;
 * captureClip records one clip, with a new id (a count of the captures), its capture time and
 * those settings, while clips are enabled. Clips stay held, oldest first, until JavaScript
 * acknowledges them, so a drain whose resolution failed sees them again; past capacity, a new
 * capture drops the oldest. Every member is synchronized, as async functions of several module
 * instances call it.
 */
package unnamed

class ClipCache(private val capacity: Int) {

    private val clips = ArrayDeque<Map<String, Any?>>()
    private var rssUrls: String? = null
    private var clipWindowStart: String? = null
    private var enabled = false
    private var skipPolicy: String? = null
    private var lastClipId = 0L

    @Synchronized
    fun configure(rssUrls: String?, clipWindowStart: String, enabled: Boolean, skipPolicy: String) {
        this.rssUrls = rssUrls
        this.clipWindowStart = clipWindowStart
        this.enabled = enabled
        this.skipPolicy = skipPolicy
    }

    // Returns the recorded clip, or null while clips are not enabled.
    @Synchronized
    fun captureClip(): Map<String, Any?>? {
        if (!enabled) return null
        val clip = mapOf(
            "clipId" to (++lastClipId).toString(),
            "capturedAt" to System.currentTimeMillis(),
            "rssUrls" to rssUrls,
            "clipWindowStart" to clipWindowStart,
            "skipPolicy" to skipPolicy,
        )
        if (clips.size == capacity) clips.removeFirst()
        clips.addLast(clip)
        return clip
    }

    @Synchronized
    fun drainAllForResolution(): List<Map<String, Any?>> = clips.toList()

    // False for an unknown or already acknowledged id.
    @Synchronized
    fun acknowledgeClip(clipId: String): Boolean = clips.removeAll { it["clipId"] == clipId }
}
