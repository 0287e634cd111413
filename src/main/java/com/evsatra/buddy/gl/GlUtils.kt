package com.evsatra.buddy.gl

import android.opengl.GLES30
import android.util.Log

/**
 * Shader helpers for the ES 3.0 renderer. [createProgram] compiles and links a vertex and a
 * fragment shader; on any failure it logs the GL info log and returns 0, which BuddyRenderer
 * treats as "draw nothing".
 */
object GlUtils {
    private const val TAG = "GlUtils"

    fun createProgram(vertexSrc: String, fragmentSrc: String): Int {
        val vertex = compile(GLES30.GL_VERTEX_SHADER, vertexSrc)
        if (vertex == 0) return 0
        val fragment = compile(GLES30.GL_FRAGMENT_SHADER, fragmentSrc)
        if (fragment == 0) {
            GLES30.glDeleteShader(vertex)
            return 0
        }
        val program = GLES30.glCreateProgram()
        if (program != 0) {
            GLES30.glAttachShader(program, vertex)
            GLES30.glAttachShader(program, fragment)
            GLES30.glLinkProgram(program)
        }
        // Once attached (or on failure) the shaders are no longer needed on their own.
        GLES30.glDeleteShader(vertex)
        GLES30.glDeleteShader(fragment)
        if (program == 0) {
            Log.e(TAG, "glCreateProgram failed")
            return 0
        }
        val status = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(TAG, "Program link failed: ${GLES30.glGetProgramInfoLog(program)}")
            GLES30.glDeleteProgram(program)
            return 0
        }
        return program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES30.glCreateShader(type)
        if (shader == 0) {
            Log.e(TAG, "glCreateShader failed for type $type")
            return 0
        }
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        val status = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e(TAG, "Shader compile failed: ${GLES30.glGetShaderInfoLog(shader)}")
            GLES30.glDeleteShader(shader)
            return 0
        }
        return shader
    }
}
