package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

/**
 * Structured situational report: counts and yes/no flags rather than free text.
 * [summary] renders it as readable text.
 */
@Serializable
data class TriageInfo(
    val people: Int = 1,
    val elderly: Boolean = false,
    val children: Boolean = false,
    val injured: Boolean = false,
    val disabled: Boolean = false,
    val trapped: Boolean = false,
    /** 0=none, 1=knee, 2=waist, 3=chest, 4=roof; index into [WATER_LABELS]. */
    val water: Int = 0,
    val urgency: Int = 0,
) {
    /** Human-readable one-liner. */
    fun summary(): String {
        val parts = mutableListOf<String>()
        // The count always comes first, and only exactly 1 is singular, so 0 reads "0 people".
        parts += "$people ${if (people == 1) "person" else "people"}"
        if (trapped) parts += "trapped"
        if (injured) parts += "injured"
        if (elderly) parts += "elderly"
        if (children) parts += "children"
        if (disabled) parts += "disabled"
        // Zero or negative water adds nothing, and values above 4 are clamped, so 7 reads "water
        // at roof" rather than throwing.
        if (water > 0) parts += "water at ${WATER_LABELS[water.coerceIn(0, 4)]}"
        return parts.joinToString(", ")
    }

    companion object {
        val WATER_LABELS = listOf("none", "knee", "waist", "chest", "roof")
    }
}
