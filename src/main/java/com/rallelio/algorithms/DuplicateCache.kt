package com.rallelio.algorithms

/**
 * Remembers packet IDs we have already processed, so a re-circulated packet is
 * recognised and dropped instead of looping forever.
 *
 * Expired entries are swept lazily so the cache cannot grow without bound on a
 * long-running node.
 */
class DuplicateCache(private val ttlMs: Long = 10 * 60_000L) {

    private val seen = HashMap<String, Long>()
    private var lastSweep = 0L

    /**
     * Record [id]. Returns true if it had NOT been seen before (i.e. the caller should
     * process it), false if it is a duplicate.
     */
    @Synchronized
    fun markIfNew(id: String, now: Long = System.currentTimeMillis()): Boolean {
        // Sweeps at most once per ttlMs. Unswept expired entries may linger but are never reported
        // as seen.
        if (now - lastSweep > ttlMs) sweep(now)
        val prev = seen[id]
        // An expired entry counts as new and is restamped with the current time.
        if (prev != null && now - prev <= ttlMs) return false
        seen[id] = now
        return true
    }

    /**
     * True if this packet ID is currently in the cache, without recording it.
     */
    @Synchronized
    fun contains(id: String, now: Long = System.currentTimeMillis()): Boolean {
        val prev = seen[id] ?: return false
        // Same expiry rule as markIfNew, but this never sweeps or records.
        return now - prev <= ttlMs
    }

    @Synchronized
    fun size(): Int = seen.size

    @Synchronized
    fun clear() = seen.clear()

    private fun sweep(now: Long) {
        val it = seen.entries.iterator()
        while (it.hasNext()) if (now - it.next().value > ttlMs) it.remove()
        lastSweep = now
    }
}
