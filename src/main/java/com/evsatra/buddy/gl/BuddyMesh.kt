/*
 * Builds one fixed buddy shape on the CPU as a flat float list of separate triangles, made from
 * latitude/longitude ellipsoids and axis-aligned boxes, then uploads it once into a vertex array
 * object and buffer. Every vertex is FLOATS_PER_VERTEX floats, and the attribute pointers set in
 * initGl read them as locations 0, 1 and 2. The handles and vertexCount are shared state: initGl
 * must run on the GL thread before draw has any effect, and release deletes the handles and zeroes
 * them so draw skips until initGl runs again.
 */
package com.evsatra.buddy.gl

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Procedural interleaved mesh for the buddy, uploaded into a single VAO/VBO.
 * Each vertex is:
 *   position(xyz) + normal(xyz) + [body, accent, 0, emissive].
 *
 * The shape is built from latitude/longitude ellipsoids and boxes, sharing one
 * layout and one draw call.
 */
class BuddyMesh {

    /**
     * Zero means nothing is uploaded; draw and release both test this.
     */
    private var vaoId = 0
    private var vboId = 0
    private var vertexCount = 0

    /** Build the geometry and upload it; must run on the GL thread. */
    fun initGl() {
        val data = buildGeometry()
        // Each ellipsoid adds stacks × sectors × 6 vertices and each box 36, e.g. the main body
        // gives 22 × 26 × 6 = 3432 vertices, which is 34320 floats.
        vertexCount = data.size / FLOATS_PER_VERTEX

        // GL reads from native memory, so the floats go into a direct buffer in native byte order,
        // rewound to 0 so the upload starts at the first float.
        val fb = ByteBuffer.allocateDirect(data.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply { put(data); position(0) }

        val vaos = IntArray(1)
        val vbos = IntArray(1)
        GLES30.glGenVertexArrays(1, vaos, 0)
        GLES30.glGenBuffers(1, vbos, 0)
        vaoId = vaos[0]
        vboId = vbos[0]

        GLES30.glBindVertexArray(vaoId)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboId)
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            data.size * Float.SIZE_BYTES,
            fb,
            GLES30.GL_STATIC_DRAW,
        )

        // 10 floats × 4 bytes gives a 40-byte stride; normals start at byte 12 and the colour
        // weights at byte 24.
        val stride = FLOATS_PER_VERTEX * Float.SIZE_BYTES
        // location 0 = position
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, stride, 0)
        // location 1 = normal
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, stride, 3 * Float.SIZE_BYTES)
        // location 2 = per-vertex [body, accent, 0, emissive]
        GLES30.glEnableVertexAttribArray(2)
        GLES30.glVertexAttribPointer(2, 4, GLES30.GL_FLOAT, false, stride, 6 * Float.SIZE_BYTES)

        // The VAO has already recorded the buffer for each attribute, so unbinding GL_ARRAY_BUFFER
        // first leaves that link intact, and draw only has to bind the VAO.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindVertexArray(0)
    }

    fun draw() {
        // Skips drawing before initGl or after release.
        if (vaoId == 0) return
        GLES30.glBindVertexArray(vaoId)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, vertexCount)
        GLES30.glBindVertexArray(0)
    }

    fun release() {
        if (vaoId != 0) {
            GLES30.glDeleteVertexArrays(1, intArrayOf(vaoId), 0)
            vaoId = 0
        }
        if (vboId != 0) {
            GLES30.glDeleteBuffers(1, intArrayOf(vboId), 0)
            vboId = 0
        }
        // Leaves the object as if never uploaded, so a second release does nothing.
        vertexCount = 0
    }

    // ---- geometry ----

    private fun buildGeometry(): FloatArray {
        // 16384 is only a starting capacity; the list grows past it as shapes are added.
        val out = ArrayList<Float>(16384)

        // Main body ellipsoid.
        ellipsoid(out, 0f, 0f, 0f, 0.44f, 0.46f, 0.40f, 22, 26, 1.0f, 0.0f, 0f)

        // Glowing accent face patch on the front.
        ellipsoid(out, 0f, 0.070f, 0.290f, 0.290f, 0.200f, 0.170f, 16, 20, 0.0f, 1f, 0.95f)

        // Small glowing accent below the face.
        ellipsoid(out, 0f, -0.240f, 0.300f, 0.075f, 0.075f, 0.060f, 10, 12, 0.0f, 1f, 0.80f)

        // Side boxes attached to the body
        box(out, -0.470f, -0.020f, -0.040f, 0.100f, 0.170f, 0.300f, 1.0f, 0.0f, 0f)
        box(out, 0.470f, -0.020f, -0.040f, 0.100f, 0.170f, 0.300f, 1.0f, 0.0f, 0f)

        // Glowing accents on the side boxes
        ellipsoid(out, -0.470f, 0.090f, 0.090f, 0.055f, 0.055f, 0.050f, 8, 10, 0.0f, 1f, 0.60f)
        ellipsoid(out, 0.470f, 0.090f, 0.090f, 0.055f, 0.055f, 0.050f, 8, 10, 0.0f, 1f, 0.60f)

        // Body-colored lobes at the lower front sides
        ellipsoid(out, -0.410f, -0.200f, 0.080f, 0.100f, 0.110f, 0.100f, 10, 12, 1.0f, 0.0f, 0f)
        ellipsoid(out, 0.410f, -0.200f, 0.080f, 0.100f, 0.110f, 0.100f, 10, 12, 1.0f, 0.0f, 0f)

        // Antenna stalk + glowing tip (dead-center, symmetric)
        box(out, 0f, 0.550f, -0.060f, 0.045f, 0.200f, 0.045f, 1.0f, 0.0f, 0f)
        ellipsoid(out, 0f, 0.680f, -0.060f, 0.060f, 0.060f, 0.060f, 8, 10, 0.0f, 1.0f, 1.0f)

        // Flat glowing disc under the body
        ellipsoid(out, 0f, -0.440f, 0f, 0.260f, 0.050f, 0.240f, 8, 18, 0.0f, 1.0f, 0.55f)

        return out.toFloatArray()
    }

    private fun ellipsoid(
        out: MutableList<Float>,
        cx: Float, cy: Float, cz: Float,
        rx: Float, ry: Float, rz: Float,
        stacks: Int, sectors: Int,
        body: Float, accent: Float, emissive: Float,
    ) {
        // Per-vertex position + normal tables, indexed by (stack, sector).
        val vpos = Array(stacks + 1) { Array(sectors + 1) { FloatArray(3) } }
        val vnor = Array(stacks + 1) { Array(sectors + 1) { FloatArray(3) } }

        for (i in 0..stacks) {
            // Latitude runs from -π/2 at i = 0 to +π/2 at i = stacks, so the first and last rows
            // sit at the poles and their quads collapse to near-zero-area triangles.
            val v = (i.toFloat() / stacks - 0.5f) * PI.toFloat()
            val cv = cos(v)
            val sv = sin(v)
            for (j in 0..sectors) {
                // j = sectors lands on 2π, repeating the j = 0 column so the last quad closes the
                // seam.
                val u = 2f * (j.toFloat() / sectors) * PI.toFloat()
                val cu = cos(u)
                val su = sin(u)
                val nx = cu * cv
                val ny = sv
                val nz = cv * su
                vpos[i][j][0] = cx + rx * nx
                vpos[i][j][1] = cy + ry * ny
                vpos[i][j][2] = cz + rz * nz
                // Ellipsoid normal, normalized after scaling.
                val gx = nx / rx
                val gy = ny / ry
                val gz = nz / rz
                val len = sqrt(gx * gx + gy * gy + gz * gz).coerceAtLeast(1e-6f)
                vnor[i][j][0] = gx / len
                vnor[i][j][1] = gy / len
                vnor[i][j][2] = gz / len
            }
        }

        // Each quad between rows i and i+1 is split along its (i, j) to (i+1, j+1) diagonal.
        for (i in 0 until stacks) {
            for (j in 0 until sectors) {
                // Two triangles per quad.
                emitEllipsoidVertex(out, vpos, vnor, i, j, body, accent, emissive)
                emitEllipsoidVertex(out, vpos, vnor, i + 1, j, body, accent, emissive)
                emitEllipsoidVertex(out, vpos, vnor, i + 1, j + 1, body, accent, emissive)
                emitEllipsoidVertex(out, vpos, vnor, i, j, body, accent, emissive)
                emitEllipsoidVertex(out, vpos, vnor, i + 1, j + 1, body, accent, emissive)
                emitEllipsoidVertex(out, vpos, vnor, i, j + 1, body, accent, emissive)
            }
        }
    }

    private fun emitEllipsoidVertex(
        out: MutableList<Float>,
        vpos: Array<Array<FloatArray>>, vnor: Array<Array<FloatArray>>,
        i: Int, j: Int,
        body: Float, accent: Float, emissive: Float,
    ) {
        out.add(vpos[i][j][0]); out.add(vpos[i][j][1]); out.add(vpos[i][j][2])
        out.add(vnor[i][j][0]); out.add(vnor[i][j][1]); out.add(vnor[i][j][2])
        // The third colour slot is always 0, giving the same four-float layout as box.
        out.add(body); out.add(accent); out.add(0f); out.add(emissive)
    }

    private fun box(
        out: MutableList<Float>,
        cx: Float, cy: Float, cz: Float,
        sx: Float, sy: Float, sz: Float,
        body: Float, accent: Float, emissive: Float,
    ) {
        // sx, sy, sz are full edge lengths, so they are halved to offset corners from the centre.
        val hx = sx * 0.5f; val hy = sy * 0.5f; val hz = sz * 0.5f
        // 8 corners: index = x*4 + y*2 + z (x,y,z ∈ {0,1}).
        val c = Array(8) { idx ->
            val x = idx shr 2 and 1
            // For example idx 5 = 0b101 gives x = 1, y = 0, z = 1, the corner (cx + hx, cy − hy,
            // cz + hz).
            val y = idx shr 1 and 1
            val z = idx and 1
            floatArrayOf(cx + if (x == 1) hx else -hx, cy + if (y == 1) hy else -hy, cz + if (z == 1) hz else -hz)
        }

        fun v(p: FloatArray, nx: Float, ny: Float, nz: Float) {
            out.add(p[0]); out.add(p[1]); out.add(p[2])
            out.add(nx); out.add(ny); out.add(nz)
            out.add(body); out.add(accent); out.add(0f); out.add(emissive)
        }
        // Corners a, b, c2, d go counterclockwise as seen from outside the face, and the quad is
        // split along the a to c2 diagonal; every face below follows this order, matching its
        // outward normal.
        fun quad(a: FloatArray, b: FloatArray, c2: FloatArray, d: FloatArray, nx: Float, ny: Float, nz: Float) {
            v(a, nx, ny, nz); v(b, nx, ny, nz); v(c2, nx, ny, nz)
            v(a, nx, ny, nz); v(c2, nx, ny, nz); v(d, nx, ny, nz)
        }

        // +Z front
        quad(c[0b001], c[0b101], c[0b111], c[0b011], 0f, 0f, 1f)
        // -Z back
        quad(c[0b100], c[0b000], c[0b010], c[0b110], 0f, 0f, -1f)
        // -X left
        quad(c[0b000], c[0b001], c[0b011], c[0b010], -1f, 0f, 0f)
        // +X right
        quad(c[0b101], c[0b100], c[0b110], c[0b111], 1f, 0f, 0f)
        // +Y top
        quad(c[0b011], c[0b111], c[0b110], c[0b010], 0f, 1f, 0f)
        // -Y bottom
        quad(c[0b000], c[0b100], c[0b101], c[0b001], 0f, -1f, 0f)
    }

    /**
     * Used for both vertexCount and the stride; changing the vertex layout also needs the
     * attribute pointers in initGl and both emitters updated.
     */
    companion object {
        // position(3) + normal(3) + [body, accent, 0, emissive](4)
        const val FLOATS_PER_VERTEX = 10
    }
}
