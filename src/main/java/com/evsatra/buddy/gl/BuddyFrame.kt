package com.evsatra.buddy.gl

/**
 * Everything the renderer needs to draw one frame, captured as plain pixel /
 * normalized values.
 *
 * Positions and sizes are in pixels of the GL surface; orientation is in
 * degrees about the buddy's own centre.
 */
data class BuddyFrame(
    val xPx: Float,
    val yPx: Float,
    val bobPx: Float,
    val radiusPx: Float,
    val yawDeg: Float,
    val pitchDeg: Float,
    val rollDeg: Float,
    val bodyColor: Int,
    val accentColor: Int,
    val glow: Float,
)
