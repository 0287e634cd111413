package com.evsatra.buddy.core

/**
 * Per-frame screen state of the buddy.
 *
 * Position is in pixels. Velocity is in px/s.
 */
data class BuddyScreenState(
    val xPx: Float,
    val yPx: Float,
    val vxPxPerSec: Float = 0f,
    val vyPxPerSec: Float = 0f,
    val isDragging: Boolean = false,
    val yawDeg: Float = 0f,
    val pitchDeg: Float = 0f,
    val rollDeg: Float = 0f,
    /** Vertical bobbing offset, px. */
    val bobPx: Float = 0f,
    /** How excited the buddy currently is. */
    val excitement: Float = 0f,
)
