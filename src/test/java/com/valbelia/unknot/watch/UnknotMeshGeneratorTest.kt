/*
 * Reads the mesh asset straight from the source tree to check the morph against the stored curves,
 * and to check that a changed header is refused.
 */
package com.valbelia.unknot.watch

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Test

class UnknotMeshGeneratorTest {
    private val bytes = File("src/main/assets/unknot_mesh.bin").readBytes()

    private fun curve(index: Int): FloatArray {
        // Curve blocks follow an 8-byte header, each holding 302 points of three little-endian
        // floats, so curve 2 starts at byte 8 + 2 * 3624.
        val buf = ByteBuffer.wrap(bytes, 8 + index * 302 * 3 * 4, 302 * 3 * 4).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(302 * 3) { buf.float }
    }

    @Test
    fun morphPutsEveryRingATubeRadiusAroundItsCurve() {
        val mesh = UnknotMeshGenerator(bytes.inputStream())
        // Knottedness 1 should match curve 0, and knottedness 0 should match curve 2; point i of
        // the curve is the centre of ring i.
        for ((knottedness, centres) in listOf(1f to curve(0), 0f to curve(2))) {
            mesh.updateMorph(knottedness)
            // j includes merid, one column more than drawRings uses.
            for (i in 0 until mesh.rings) for (j in 0..mesh.merid) {
                val o = (i * mesh.vertsV + j) * mesh.floatsPerVert
                val d = FloatArray(3) { mesh.vertexArray[o + it] - centres[i * 3 + it] }
                assertEquals(0.0134806f, sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]), 1e-5f)
            }
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun otherHeaderIsRefused() {
        val other = bytes.copyOf()
        other[0] = 100
        UnknotMeshGenerator(other.inputStream())
    }
}
