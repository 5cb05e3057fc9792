/*
 * Scores a rescue request as a base value plus fixed bonuses, clamped to 0..100, then maps that
 * score to a named band and to a queue sort key.
 */
package com.rallelio.algorithms

/** Urgency scoring for rescue requests. */
object Triage {
    const val BASE_MEDICAL = 40
    const val BASE_SOS = 40
    const val BASE_SUPPLIES = 15
    private val WATER_POINTS = intArrayOf(0, 5, 12, 20, 30) // bonus per water level, clamped to 0..4

    fun urgency(
        base: Int,
        people: Int = 1,
        elderly: Boolean = false,
        children: Boolean = false,
        injured: Boolean = false,
        disabled: Boolean = false,
        trapped: Boolean = false,
        water: Int = 0,
    ): Int {
        var score = base
        if (trapped) score += 15
        if (injured) score += 15
        // Out-of-range water levels clamp to the table ends, so 7 adds 30 and -2 adds 0.
        score += WATER_POINTS[water.coerceIn(0, WATER_POINTS.size - 1)]
        // Each person beyond the first adds 3, capped at 15: 6 people add 15, and 0 people count
        // as 1.
        score += minOf((people.coerceAtLeast(1) - 1) * 3, 15)
        if (elderly) score += 8
        if (children) score += 8
        if (disabled) score += 8
        return score.coerceIn(0, 100)
    }

    fun band(urgency: Int): String = when {
        urgency >= 75 -> "CRITICAL"
        urgency >= 50 -> "HIGH"
        urgency >= 30 -> "MEDIUM"
        else -> "LOW"
    }

    /** Lower key sorts first; chat traffic always sorts after non-chat traffic. */
    fun queueKey(isChat: Boolean, urgency: Int): Int =
        (if (isChat) 1000 else 0) + (100 - urgency.coerceIn(0, 100))
}
