/*
 * Builds a tube mesh around a closed centerline and morphs it among three centerline shapes read
 * from a binary stream. The constructor reads a little-endian header that must equal 302 rings by
 * 32 meridians, then three sets of ring centers. It also precomputes the meridian angles, texture
 * coordinates and triangle indices, and allocates direct buffers. updateMorph blends the centers
 * with a quadratic Bezier, estimates tangents, and sweeps a fixed-radius circle around each
 * center. It writes positions and normals into vertexArray and copies that into vertexBuffer. Each
 * vertex holds 8 floats (position, normal, u, v). The grid has one extra ring and one extra column
 * that repeat the first, so u and v reach 1 at the seams.
 */
package com.valbelia.unknot.watch

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class UnknotMeshGenerator(meshStream: InputStream) {
    val rings = 302
    val merid = 32

    /**
     * The extra ring and column make 303 * 33 = 9999 vertices, which fits the Short indices below.
     */
    val vertsU = rings + 1
    val vertsV = merid + 1
    val totalVerts = vertsU * vertsV
    val floatsPerVert = 8
    /**
     * Two triangles of three indices per quad: 302 * 32 * 6 = 57984 indices.
     */
    val triangleIndexCount = rings * merid * 6

    // Morph targets loaded from the mesh stream
    private val c0 = FloatArray(rings * 3)
    /**
     * Each array holds x, y, z per ring, with no duplicate closing ring. The order within each
     * ring matches the stream layout.
     */
    private val cMid = FloatArray(rings * 3)
    private val c1 = FloatArray(rings * 3)

    // Active centers and computed tangents
    private val curCenters = FloatArray(rings * 3)
    private val curTangents = FloatArray(rings * 3)

    // Precomputed angular relationships
    private val cosJ = FloatArray(merid)
    /**
     * These hold only merid entries; the seam column copies j = 0 instead.
     */
    private val sinJ = FloatArray(merid)

    /**
     * Stride is 8 floats: [0..2] position, [3..5] normal, [6..7] u, v.
     */
    val vertexArray = FloatArray(totalVerts * floatsPerVert)
    val vertexBuffer: FloatBuffer
    val indexBuffer: ShortBuffer

    init {
        val bytes = meshStream.readBytes()
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        val fileRings = buf.int
        val fileMerid = buf.int
        // A mismatched header throws IllegalArgumentException. A stream shorter than 8 header
        // bytes plus 3 * 906 floats fails on read with BufferUnderflowException.
        require(fileRings == rings && fileMerid == merid) {
            "Unexpected mesh header: $fileRings x $fileMerid"
        }

        // The stream order is c0, then cMid, then c1.
        for (i in 0 until rings * 3) c0[i] = buf.float
        for (i in 0 until rings * 3) cMid[i] = buf.float
        for (i in 0 until rings * 3) c1[i] = buf.float

        // Angular offset (0.1141284 rad) applied to every meridian
        val psiOffset = 0.1141284f
        // The offset rotates every meridian equally. For j = 8, alpha = 2π*8/32 + 0.1141284 = π/2
        // + 0.1141284.
        for (j in 0 until merid) {
            val alpha = (2.0 * Math.PI * j / merid + psiOffset).toFloat()
            cosJ[j] = cos(alpha)
            sinJ[j] = sin(alpha)
        }

        // Precompute texture parameters {u, v}
        for (i in 0..rings) {
            val u = i.toFloat() / rings
            for (j in 0..merid) {
                val v = j.toFloat() / merid
                val idx = (i * vertsV + j) * floatsPerVert
                // These are written once here. updateMorph only writes the first six floats, so
                // the texture coordinates persist.
                vertexArray[idx + 6] = u
                vertexArray[idx + 7] = v
            }
        }

        // Precompute mesh winding triangle indices
        val indices = ShortArray(triangleIndexCount)
        var ptr = 0
        for (i in 0 until rings) {
            for (j in 0 until merid) {
                // Quad corners are a (i,j), b (i+1,j), c (i+1,j+1) and d (i,j+1). For i = 0 and j
                // = 0 they give the triangles (0,1,33) and (33,1,34). The seam ring and column
                // remove the need for wraparound indices.
                val a = (i * vertsV + j).toShort()
                val b = ((i + 1) * vertsV + j).toShort()
                val c = ((i + 1) * vertsV + (j + 1)).toShort()
                val d = (i * vertsV + (j + 1)).toShort()
                // Two triangles per quad
                indices[ptr++] = a
                indices[ptr++] = d
                indices[ptr++] = b
                indices[ptr++] = b
                indices[ptr++] = d
                indices[ptr++] = c
            }
        }

        // Uses 2 bytes per Short in native order. Resetting the position makes readers start at
        // index 0.
        indexBuffer = ByteBuffer.allocateDirect(indices.size * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
        indexBuffer.put(indices)
        indexBuffer.position(0)

        // Uses 4 bytes per float. The buffer is filled by updateMorph.
        vertexBuffer = ByteBuffer.allocateDirect(vertexArray.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

        // Initialize buffers with the fully-knotted default state
        updateMorph(1.0f)
    }

    /**
     * Update vertex buffer positions and normals for the morphing state at the specified knotting parameter.
     */
    fun updateMorph(knottedness: Float) {
        // With t = 1 - k, k = 1 gives b0 = 1 (pure c0) and k = 0 gives b2 = 1 (pure c1). k = 0.5
        // gives weights 0.25, 0.5 and 0.25, so cMid pulls the curve but is not reached.
        val k = knottedness.coerceIn(0f, 1f)
        val t = 1f - k

        // Quadratic Bezier interpolation math factors
        val b0 = (1f - t) * (1f - t)
        val b1 = 2f * t * (1f - t)
        val b2 = t * t

        // 1. Interpolate ring centers
        for (i in 0 until rings) {
            val idx = i * 3
            curCenters[idx]     = b0 * c0[idx]     + b1 * cMid[idx]     + b2 * c1[idx]
            curCenters[idx + 1] = b0 * c0[idx + 1] + b1 * cMid[idx + 1] + b2 * c1[idx + 1]
            curCenters[idx + 2] = b0 * c0[idx + 2] + b1 * cMid[idx + 2] + b2 * c1[idx + 2]
        }

        // 2. Compute tangents by central differences
        for (i in 0 until rings) {
            // Indices wrap because the centerline is closed: ring 0 uses rings 301 and 1.
            val ip = (i + 1) % rings
            val im = (i - 1 + rings) % rings
            val nextIdx = ip * 3
            val prevIdx = im * 3

            val tx = curCenters[nextIdx]     - curCenters[prevIdx]
            val ty = curCenters[nextIdx + 1] - curCenters[prevIdx + 1]
            val tz = curCenters[nextIdx + 2] - curCenters[prevIdx + 2]
            // The length floor avoids dividing by zero when neighbouring centers coincide.
            val len = hypot(hypot(tx, ty), tz).coerceAtLeast(1e-6f)

            val idx = i * 3
            curTangents[idx]     = tx / len
            curTangents[idx + 1] = ty / len
            curTangents[idx + 2] = tz / len
        }

        // 3. Sweep quad coordinates
        val rTube = 0.0134806f

        for (i in 0 until rings) {
            val cIdx = i * 3
            val tx = curTangents[cIdx]
            val ty = curTangents[cIdx + 1]
            val tz = curTangents[cIdx + 2]

            // Vector B perpendicular to T in the xy-plane
            val bLen = hypot(tx, ty).coerceAtLeast(1e-6f)
            val bx = -ty / bLen
            val by = tx / bLen
            val bz = 0.0f

            // U = T cross B
            val ux = ty * bz - tz * by
            val uy = tz * bx - tx * bz
            // With bz = 0 the cross product simplifies. U is unit length and perpendicular to both
            // T and B whenever T and B are unit length.
            val uz = tx * by - ty * bx

            val cx = curCenters[cIdx]
            val cy = curCenters[cIdx + 1]
            val cz = curCenters[cIdx + 2]

            for (j in 0 until merid) {
                val csj = cosJ[j]
                val snj = sinJ[j]

                // Surface direction vector
                val nx = csj * bx + snj * ux
                // n = cos·B + sin·U points radially outward, so it serves both as the offset
                // direction and as the vertex normal.
                val ny = csj * by + snj * uy
                val nz = csj * bz + snj * uz

                // Mesh surface coordinates
                val px = cx + rTube * nx
                // The tube radius rTube is fixed and uses the same units as the stored centers.
                val py = cy + rTube * ny
                val pz = cz + rTube * nz

                val vIdx = (i * vertsV + j) * floatsPerVert
                vertexArray[vIdx]     = px
                vertexArray[vIdx + 1] = py
                vertexArray[vIdx + 2] = pz
                vertexArray[vIdx + 3] = nx
                vertexArray[vIdx + 4] = ny
                vertexArray[vIdx + 5] = nz

                // Duplicate the j = 0 vertex into the closing seam column
                if (j == 0) {
                    // Repeats the j = 0 vertex in column merid, which keeps its own v = 1 from the
                    // constructor.
                    val idxSeamJ = (i * vertsV + merid) * floatsPerVert
                    vertexArray[idxSeamJ]     = px
                    vertexArray[idxSeamJ + 1] = py
                    vertexArray[idxSeamJ + 2] = pz
                    vertexArray[idxSeamJ + 3] = nx
                    vertexArray[idxSeamJ + 4] = ny
                    vertexArray[idxSeamJ + 5] = nz
                }
            }
        }

        // Copy the first ring into the closing seam ring
        for (j in 0..merid) {
            // Only the six position and normal floats are copied, so the seam ring keeps u = 1.
            // The loop includes column merid, which was already filled for ring 0.
            val sIdx = j * floatsPerVert
            val dIdx = (rings * vertsV + j) * floatsPerVert
            for (kIdx in 0 until 6) {
                vertexArray[dIdx + kIdx] = vertexArray[sIdx + kIdx]
            }
        }

        // Copy the vertices into the direct buffer
        vertexBuffer.position(0)
        // The position is reset before put so the writing starts at 0, and reset after so readers
        // see the whole array.
        vertexBuffer.put(vertexArray)
        vertexBuffer.position(0)
    }
}
