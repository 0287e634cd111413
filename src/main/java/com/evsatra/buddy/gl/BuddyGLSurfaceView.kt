package com.evsatra.buddy.gl

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.util.AttributeSet

/**
 * A transparent OpenGL ES surface that draws the [BuddyRenderer] on top of the
 * views behind it.
 */
class BuddyGLSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : GLSurfaceView(context, attrs) {

    val buddyRenderer: BuddyRenderer = BuddyRenderer()

    init {
        // Together with the config chooser, this has to be set before setRenderer; GLSurfaceView
        // rejects these setters once a renderer is attached.
        setEGLContextClientVersion(3)

        // Choose an alpha-capable config; otherwise the surface is opaque.
        setEGLConfigChooser(AlphaConfigChooser())

        // Composite over the views behind it instead of over black.
        holder.setFormat(PixelFormat.TRANSLUCENT)
        // This places the surface above its window, so views in the same window draw beneath the
        // buddy and never cover it.
        setZOrderOnTop(true)

        // Keep the GL context across pause/resume so the buddy never flashes off.
        setPreserveEGLContextOnPause(true)

        setRenderer(buddyRenderer)
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    /** Hands the frame to the renderer. */
    fun render(frame: BuddyFrame) {
        buddyRenderer.applyFrame(frame)
    }
}
