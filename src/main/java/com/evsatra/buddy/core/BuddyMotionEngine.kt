/*
 * Simulates a screen-space companion's position, velocity, pose and excitement in pixels, with no
 * drawing or platform calls. Callers route touches through containsTouch, beginDrag, dragTo and
 * endDrag, and call step once per frame. Each step either coasts a fling with exponential damping
 * or moves the buddy by the selected movement mode, then eases the look angles and writes the
 * derived pose into state. The look targets and the patrol corner persist between steps, and
 * setLookAt feeds them. Each method that moves the buddy or changes its size or viewport ends with
 * clampToBounds.
 */
package com.evsatra.buddy.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Pure movement model for screen-space companions. Touch hits measure from the footprint
 * centre.
 */
class BuddyMotionEngine(
    private var viewportWidthPx: Float,
    private var viewportHeightPx: Float,
    private val density: Float,
    customization: BuddyCustomization = BuddyCustomization.DEFAULTS,
) {
    /**
     * Assigning this property directly skips the sanitizing and re-clamping that
     * applyCustomization performs.
     */
    var customization: BuddyCustomization = customization

    /**
     * Starts at 78% across and 52% down the viewport, the same fractions that positionFractionX/Y
     * and BuddyPrefs fall back to.
     */
    var state: BuddyScreenState = BuddyScreenState(
        xPx = viewportWidthPx * 0.78f,
        yPx = viewportHeightPx * 0.52f,
    )
        private set

    /**
     * lookYaw and lookPitch are the eased angles that step reports, and they chase targetYaw and
     * targetPitch.
     */
    private var lookYaw = 0f
    private var lookPitch = 0f
    private var targetYaw = 0f
    private var targetPitch = 0f
    /**
     * Index 0..3 into the corners returned by patrolTarget, advanced cyclically by step.
     */
    private var patrolNode = 0
    private var hoverPhase = 0f

    /**
     * Example: 30 dp hit radius at density 2 and scale 1 gives 60 px, so touchRadiusPx is 70.8 px.
     */
    fun bodyRadiusPx(): Float = customization.hitRadiusDp * density * customization.scale

    /** Body radius with a small uniform margin for touch hits. */
    fun touchRadiusPx(): Float = bodyRadiusPx() * 1.18f

    fun updateViewport(widthPx: Float, heightPx: Float) {
        // Floors each side at 1 px, so the clamp ranges and the fraction divisions stay finite.
        viewportWidthPx = max(widthPx, 1f)
        viewportHeightPx = max(heightPx, 1f)
        clampToBounds()
    }

    fun applyCustomization(next: BuddyCustomization) {
        customization = next.withSanitizedValues()
        clampToBounds()
    }

    fun containsTouch(x: Float, y: Float): Boolean {
        val dx = x - state.xPx
        val dy = y - state.yPx
        val radius = touchRadiusPx()
        return dx * dx + dy * dy <= radius * radius
    }

    fun beginDrag(x: Float, y: Float) {
        // Zeroes velocity so that a leftover fling cannot resume once the drag ends.
        state = state.copy(xPx = x, yPx = y, vxPxPerSec = 0f, vyPxPerSec = 0f, isDragging = true, excitement = 1f)
        clampToBounds()
    }

    fun dragTo(x: Float, y: Float, dtSec: Float) {
        // Floors dt at 8 ms, so a zero frame gap cannot divide by zero. A 10 px move at dt 0 then
        // records 1250 px/s. step ignores this velocity while dragging, and endDrag replaces it.
        val dt = dtSec.coerceAtLeast(0.008f)
        val vx = (x - state.xPx) / dt
        val vy = (y - state.yPx) / dt
        state = state.copy(xPx = x, yPx = y, vxPxPerSec = vx, vyPxPerSec = vy, isDragging = true)
        setLookAt(x, y)
        clampToBounds()
    }

    fun endDrag(flingVx: Float, flingVy: Float) {
        // The cap is 4200 dp/s on each axis, for example ±12600 px/s at density 3.
        val cap = density * 4200f
        state = state.copy(
            isDragging = false,
            vxPxPerSec = flingVx.coerceIn(-cap, cap),
            vyPxPerSec = flingVy.coerceIn(-cap, cap),
        )
    }

    fun setLookAt(x: Float, y: Float) {
        // Measures the offset in body radii, with the radius floored at 1 px. At two radii to the
        // right, the yaw is 52°, clamped to 38°. A point above the buddy has negative dy and so
        // gives positive pitch.
        val dx = (x - state.xPx) / max(bodyRadiusPx(), 1f)
        val dy = (y - state.yPx) / max(bodyRadiusPx(), 1f)
        targetYaw = (dx * 26f).coerceIn(-38f, 38f)
        targetPitch = (-dy * 22f).coerceIn(-30f, 30f)
    }

    fun centerLook() {
        targetYaw = 0f
        targetPitch = 0f
    }

    fun react(strength: Float = 1f) {
        // Clamps the old excitement before adding 0.6 × strength. From 0.5, a strength of 1
        // reaches 1.0, and a negative strength lowers excitement.
        state = state.copy(excitement = (state.excitement.coerceIn(0f, 1f) + 0.6f * strength).coerceIn(0f, 1f))
    }

    fun hop(strength: Float = 1f) {
        // Negative vy points up the screen. At density 2 this is -520 px/s, which the next step
        // treats as a fling and damps.
        state = state.copy(vyPxPerSec = -density * 260f * strength, excitement = 1f)
    }

    /** Places the buddy at the given fractions of the viewport and stops its motion. */
    fun spawnAt(fractionX: Float, fractionY: Float) {
        state = state.copy(
            xPx = viewportWidthPx * fractionX.coerceIn(0f, 1f),
            yPx = viewportHeightPx * fractionY.coerceIn(0f, 1f),
            vxPxPerSec = 0f,
            vyPxPerSec = 0f,
        )
        clampToBounds()
    }

    fun positionFractionX(): Float = if (viewportWidthPx <= 0f) 0.78f else state.xPx / viewportWidthPx

    fun positionFractionY(): Float = if (viewportHeightPx <= 0f) 0.52f else state.yPx / viewportHeightPx

    fun step(dtSec: Float, elapsedSec: Float) {
        // Caps dt at 50 ms so a stalled frame cannot jump the buddy far. A zero or negative dt
        // leaves the state untouched.
        val dt = dtSec.coerceIn(0f, 0.05f)
        if (dt <= 0f) return

        if (state.isDragging) {
            // While dragging, only excitement changes, falling 2.4 per second to a floor of 0.25.
            state = state.copy(excitement = (state.excitement - dt * 2.4f).coerceAtLeast(0.25f))
            return
        }

        var x = state.xPx
        var y = state.yPx
        var vx = state.vxPxPerSec
        var vy = state.vyPxPerSec
        // Speeds above 6 px/s on either axis coast as a fling, and the movement mode is skipped
        // for that frame.
        val throwing = abs(vx) > 6f || abs(vy) > 6f

        if (throwing) {
            x += vx * dt
            y += vy * dt
            // The decay depends on time rather than frame count, at e^-5.2 per second. For
            // example, 1000 px/s falls to about 74 px/s after 0.5 s.
            val damp = exp(-5.2f * dt)
            vx *= damp
            vy *= damp
            // Snapping to zero lets the next step hand control back to the movement mode.
            if (abs(vx) < 6f && abs(vy) < 6f) {
                vx = 0f
                vy = 0f
            }
        } else {
            vx = 0f
            vy = 0f
            val speed = customization.moveSpeedDpPerSec * density
            when (customization.movementMode) {
                MovementMode.STATIONARY_DOCK -> {
                    hoverPhase = elapsedSec
                }
                MovementMode.PATROL_EDGES -> {
                    val target = patrolTarget()
                    val dx = target.first - x
                    val dy = target.second - y
                    val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    // Within 8 dp of the corner, the buddy switches to the next corner without
                    // moving this frame. The else branch therefore always divides by at least 8
                    // dp.
                    if (dist < density * 8f) {
                        patrolNode = (patrolNode + 1) % 4
                    } else {
                        x += (dx / dist) * speed * dt
                        y += (dy / dist) * speed * dt
                    }
                }
                MovementMode.FLOAT_IDLE -> {
                    // The velocity traces a slow Lissajous pattern, so position drifts around its
                    // current spot with no fixed target.
                    x += cos(elapsedSec * 0.53f) * speed * 0.55f * dt
                    y += sin(elapsedSec * 0.79f) * speed * 0.75f * dt
                }
                MovementMode.FREE_ROAM -> {
                    // The waypoint circles an ellipse centred at 50% × 45% of the viewport, with
                    // half-axes of 33% and 26%. The buddy chases it at constant speed, and the
                    // dist > 1 guard avoids dividing by near zero.
                    val wx = viewportWidthPx * 0.50f + cos(elapsedSec * 0.37f) * viewportWidthPx * 0.33f
                    val wy = viewportHeightPx * 0.45f + sin(elapsedSec * 0.59f) * viewportHeightPx * 0.26f
                    val dx = wx - x
                    val dy = wy - y
                    val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    if (dist > 1f) {
                        x += (dx / dist) * speed * dt
                        y += (dy / dist) * speed * dt
                    }
                }
            }
        }

        if (!throwing) {
            // Shrinks the targets 2% per call rather than per second, so faster frame rates
            // recentre the gaze sooner.
            targetYaw *= 0.98f
            targetPitch *= 0.98f
        }
        // At a 16 ms frame, this closes 11.2% of the remaining gap between the eased and target
        // angles.
        val look = min(1f, dt * 7f)
        lookYaw += (targetYaw - lookYaw) * look
        lookPitch += (targetPitch - lookPitch) * look

        val breathe = sin(elapsedSec * 2.3f) * 4.5f * density * customization.scale
        // vx is zero outside a fling, so tilt and stretch only appear while coasting. For example,
        // at density 2, vx = 2400 px/s gives 1° of tilt and -0.46° of roll.
        val tilt = (vx / (density * 1200f)).coerceIn(-10f, 10f)
        val stretch = (-vx / (density * 2600f)).coerceIn(-16f, 16f)
        val inertia = sin(elapsedSec * 5.1f) * 1.6f * density * customization.scale
        // Excitement decays 1.6 per second down to 0, and bobPx sums two sine waves scaled by
        // density and scale.
        state = state.copy(
            xPx = x,
            yPx = y,
            vxPxPerSec = vx,
            vyPxPerSec = vy,
            isDragging = false,
            yawDeg = tilt + lookYaw,
            pitchDeg = lookPitch,
            rollDeg = stretch,
            bobPx = breathe + inertia,
            excitement = (state.excitement - dt * 1.6f).coerceAtLeast(0f),
        )
        clampToBounds()
    }

    private fun patrolTarget(): Pair<Float, Float> {
        // Corners are inset 1.15 radii from each side, plus 24 dp at the top and 48 dp at the
        // bottom. The max calls keep right > left and bottom > top in tiny viewports.
        val r = bodyRadiusPx() * 1.15f
        val left = r
        val right = max(viewportWidthPx - r, left + 1f)
        val topSafe = density * 24f + r
        val bottomSafe = max(viewportHeightPx - r - density * 48f, topSafe + 1f)
        return when (patrolNode) {
            0 -> right to topSafe
            1 -> right to bottomSafe
            2 -> left to bottomSafe
            else -> left to topSafe
        }
    }

    private fun clampToBounds() {
        // The padding is at least 12 dp, with an extra 28 dp at the top and 56 dp at the bottom.
        // The max calls keep each range non-empty, because coerceIn throws when min > max. For
        // example, a 100 px width with 60 px padding pins x at 60.
        val pad = max(bodyRadiusPx(), density * 12f)
        val minX = pad
        val maxX = max(viewportWidthPx - pad, minX)
        val minY = pad + density * 28f
        val maxY = max(viewportHeightPx - pad - density * 56f, minY)
        val x = state.xPx.coerceIn(minX, maxX)
        val y = state.yPx.coerceIn(minY, maxY)
        state = state.copy(xPx = x, yPx = y)
    }
}
