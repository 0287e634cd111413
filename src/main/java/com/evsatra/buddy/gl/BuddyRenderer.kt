/*
 * Draws one animated figure with OpenGL ES 3.0 from the newest frame snapshot handed in by
 * applyFrame. onSurfaceCreated sets GL state, builds the mesh and shader program and caches
 * uniform locations and the start time. onSurfaceChanged sets up a pixel-sized orthographic
 * projection. onDrawFrame combines translation, rotation and scale into the model matrix, uploads
 * colours, light and a blinking glow, then draws the mesh.
 */
package com.evsatra.buddy.gl

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.evsatra.buddy.core.BuddyCustomization
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class BuddyRenderer : GLSurfaceView.Renderer {
    /**
     * Volatile so a snapshot written by applyFrame on another thread is seen by the GL thread.
     * Only the reference is swapped.
     */
    @Volatile private var frame = BuddyFrame(0f, 0f, 0f, 120f, 0f, 0f, 0f, BuddyCustomization.DEFAULTS.bodyColor, BuddyCustomization.DEFAULTS.accentColor, 1f)
    private val mesh = BuddyMesh()
    private var programId = 0
    private var startNanos = 0L
    private var blinkingUntil = 0f
    /**
     * Seconds after surface creation when the first glow blink starts.
     */
    private var nextBlinkAt = 2.6f

    private var uMvp = -1
    private var uModel = -1
    private var uBodyColor = -1
    private var uAccentColor = -1
    private var uLightDir = -1
    private var uGlow = -1

    /**
     * Placeholders until onSurfaceChanged supplies the real size.
     */
    private var viewportWidth = 1080
    private var viewportHeight = 2400
    private val projection = FloatArray(16)
    private val model = FloatArray(16)
    private val rotation = FloatArray(16)
    private val scaleMatrix = FloatArray(16)
    private val mvp = FloatArray(16)
    private val bodyColor = FloatArray(3)
    private val accentColor = FloatArray(3)
    private val lightDir = floatArrayOf(0.42f, 0.68f, 0.60f)

    fun applyFrame(next: BuddyFrame) {
        frame = next
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthFunc(GLES30.GL_LEQUAL)
        GLES30.glDisable(GLES30.GL_CULL_FACE)
        GLES30.glDisable(GLES30.GL_BLEND)
        mesh.initGl()
        programId = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        uMvp = GLES30.glGetUniformLocation(programId, "uMvpMatrix")
        uModel = GLES30.glGetUniformLocation(programId, "uModelMatrix")
        uBodyColor = GLES30.glGetUniformLocation(programId, "uBodyColor")
        uAccentColor = GLES30.glGetUniformLocation(programId, "uAccentColor")
        uLightDir = GLES30.glGetUniformLocation(programId, "uLightDir")
        uGlow = GLES30.glGetUniformLocation(programId, "uGlow")
        startNanos = System.nanoTime()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // Clamped to at least 1 so the projection bounds never collapse to zero width.
        viewportWidth = width.coerceAtLeast(1)
        viewportHeight = height.coerceAtLeast(1)
        GLES30.glViewport(0, 0, viewportWidth, viewportHeight)
        // x runs from 0 to width and y from -height to 0, so screen-pixel y must be negated when
        // drawing.
        Matrix.orthoM(
            projection,
            0,
            0f,
            viewportWidth.toFloat(),
            -viewportHeight.toFloat(),
            0f,
            -4000f,
            4000f
        )
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        // A zero program means the surface is not yet set up, so only the clear happens.
        if (programId == 0) return

        // Read once so every field comes from the same snapshot.
        val current = frame
        val now = if (startNanos == 0L) 0f else (System.nanoTime() - startNanos) / 1_000_000_000f
        // Short dimming of the glow at irregular intervals
        if (now >= nextBlinkAt) {
            blinkingUntil = now + 0.14f
            // For example, at now 2.6 the blink lasts until 2.74 and the next starts at 2.6 + 3.4
            // + 2.6 = 8.6. At 8.6 the next one is at 8.6 + 3.4 + 0.5 = 12.5.
            nextBlinkAt = now + 3.4f + (now % 2.7f)
        }
        // During a blink the glow drops to 12% of its value.
        val blink = if (now < blinkingUntil) 0.12f else 1f

        GLES30.glUseProgram(programId)

        Matrix.setIdentityM(model, 0)
        // Pixel y is negated to fit the projection, and bobPx shifts the figure upward.
        Matrix.translateM(
            model,
            0,
            current.xPx,
            (-current.yPx) + current.bobPx,
            0f
        )
        Matrix.setIdentityM(rotation, 0)
        // Post-multiplying gives yaw times pitch times roll, so roll acts on vertices first.
        Matrix.rotateM(rotation, 0, current.yawDeg, 0f, 1f, 0f)
        Matrix.rotateM(rotation, 0, current.pitchDeg, 1f, 0f, 0f)
        Matrix.rotateM(rotation, 0, current.rollDeg, 0f, 0f, 1f)
        // A clone is passed because multiplyMM results must not overlap its inputs.
        Matrix.multiplyMM(model, 0, model.clone(), 0, rotation, 0)

        val radius = current.radiusPx.coerceAtLeast(1f)
        Matrix.setIdentityM(scaleMatrix, 0)
        Matrix.scaleM(scaleMatrix, 0, radius, radius, radius)
        Matrix.multiplyMM(model, 0, model.clone(), 0, scaleMatrix, 0)
        // The model matrix is uploaded separately so the shader can rotate normals.
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0)

        GLES30.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        GLES30.glUniformMatrix4fv(uModel, 1, false, model, 0)
        unpackColor(current.bodyColor, bodyColor)
        unpackColor(current.accentColor, accentColor)
        GLES30.glUniform3fv(uBodyColor, 1, bodyColor, 0)
        GLES30.glUniform3fv(uAccentColor, 1, accentColor, 0)
        GLES30.glUniform3fv(uLightDir, 1, lightDir, 0)
        GLES30.glUniform1f(uGlow, current.glow * blink)
        mesh.draw()
    }

    /**
     * Alpha is ignored, so 0xFF336699 becomes 0.2, 0.4, 0.6.
     */
    private fun unpackColor(argb: Int, out: FloatArray) {
        out[0] = ((argb shr 16) and 0xFF) / 255f
        out[1] = ((argb shr 8) and 0xFF) / 255f
        out[2] = (argb and 0xFF) / 255f
    }

    companion object {
        /**
         * mat3 of the model matrix also carries the uniform scale into normals, which the fragment
         * shader renormalizes.
         */
        private const val VERTEX_SHADER = """#version 300 es
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec4 aWeights;
uniform mat4 uMvpMatrix;
uniform mat4 uModelMatrix;
out vec3 vNormal;
out vec4 vWeights;
void main() {
    vNormal = mat3(uModelMatrix) * aNormal;
    vWeights = aWeights;
    gl_Position = uMvpMatrix * vec4(aPosition, 1.0);
}
"""

        /**
         * Weight x selects body colour, y accent and w glow. Lighting is 34% ambient plus up to
         * 66% diffuse, with a teal rim strongest where normals face sideways.
         */
        private const val FRAGMENT_SHADER = """#version 300 es
precision mediump float;
in vec3 vNormal;
in vec4 vWeights;
uniform vec3 uBodyColor;
uniform vec3 uAccentColor;
uniform vec3 uLightDir;
uniform float uGlow;
out vec4 fragColor;
void main() {
    vec3 n = normalize(vNormal);
    vec3 l = normalize(uLightDir);
    float diffuse = max(dot(n, l), 0.0);
    float rim = pow(1.0 - abs(n.z), 2.2);
    vec3 base = uBodyColor * vWeights.x + uAccentColor * vWeights.y;
    vec3 color = base * (0.34 + diffuse * 0.66);
    color += base * vWeights.w * uGlow * 0.55;
    color += vec3(0.06, 0.20, 0.26) * rim * 0.55;
    fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
"""
    }
}
