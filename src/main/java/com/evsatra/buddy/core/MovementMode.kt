/*
 * Lists the four ways the buddy can move, each pairing a short label with a one-line description
 * of the motion.
 */
package com.evsatra.buddy.core

/** How the buddy moves around the screen. */
enum class MovementMode(val label: String, val description: String) {
    STATIONARY_DOCK("Perch", "Hovers in one spot and bobs gently"),
    FLOAT_IDLE("Float", "Drifts slowly around the middle of the screen"),
    PATROL_EDGES("Patrol", "Travels the screen edges like a guard"),
    FREE_ROAM("Roam", "Wanders freely across the whole display"),
}
