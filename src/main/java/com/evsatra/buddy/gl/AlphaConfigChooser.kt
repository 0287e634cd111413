package com.evsatra.buddy.gl

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

/**
 * Selects an EGL config that carries an alpha channel, so the surface can be
 * composited translucently over whatever is behind it.
 *
 * Picking a config that lacks the alpha bits leaves the GL surface fully opaque,
 * which is why a fallback chain of alpha-capable specs is tried in order.
 */
class AlphaConfigChooser : GLSurfaceView.EGLConfigChooser {

    private companion object {
        const val EGL_OPENGL_ES3_BIT_KHR = 0x00000040 // ES 3 renderable type bit
    }

    // Preference order: alpha + depth + ES 3 renderable → alpha + depth → alpha only.
    private val candidates: List<IntArray> = listOf(
        intArrayOf(
            EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 0,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT_KHR,
            EGL10.EGL_NONE,
        ),
        intArrayOf(
            EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_NONE,
        ),
        intArrayOf(
            EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_ALPHA_SIZE, 8,
            EGL10.EGL_NONE,
        ),
    )

    override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig {
        for (spec in candidates) {
            val num = IntArray(1)
            // The first call passes no array, so it only counts matches. A spec whose call fails
            // or matches nothing is skipped.
            if (!egl.eglChooseConfig(display, spec, null, 0, num) || num[0] <= 0) continue
            val configs = arrayOfNulls<EGLConfig>(num[0])
            // The second call fills up to num[0] configs. EGL returns them in its own ranked
            // order, and the first one is taken.
            if (egl.eglChooseConfig(display, spec, configs, num[0], num) && configs[0] != null) {
                return configs[0]!!
            }
        }
        // This is reached only when all three specs fail, which includes the minimal 8-bit RGBA
        // spec with no depth buffer.
        throw IllegalArgumentException("No EGL config with an alpha channel is available on this device.")
    }
}
