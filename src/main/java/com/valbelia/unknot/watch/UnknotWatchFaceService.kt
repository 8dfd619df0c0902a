/*
 * Runs the animated face as a wallpaper engine. Making the engine visible starts a main-thread
 * loop that runs about every 33 ms. Each pass advances the shared controller simulation by the
 * real elapsed time, morphs the mesh to the knot spring's value and draws one frame. Hiding or
 * destroying the engine removes the pending frame. A frame first projects and colours every vertex
 * into reusable arrays, then passes the ring order to the ring drawer, so shadeKnot must run
 * before drawRings in each frame. Taps go to the controller, and the next frame picks up the
 * change.
 */
package com.valbelia.unknot.watch

import android.app.WallpaperManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The watch face: while visible its engine steps the simulation about 30 times a second, morphs
 * the mesh and draws the knot, the time and the complication dials.
 */
class UnknotWatchFaceService : WallpaperService() {
    override fun onCreateEngine(): Engine = FaceEngine()

    inner class FaceEngine : Engine() {
        val mesh = UnknotMeshGenerator(assets.open("unknot_mesh.bin"))
        // Copied once through a duplicate view, which reads from its own position and leaves the
        // buffer's position untouched; drawRings copies slices of this array.
        private val triangleIndices = ShortArray(mesh.triangleIndexCount).also { mesh.indexBuffer.duplicate().get(it) }
        private val screenXY = FloatArray(mesh.totalVerts * 2)
        private val vertexColors = IntArray(mesh.totalVerts)
        private val viewNormalZ = FloatArray(mesh.totalVerts)
        private val ringDepth = FloatArray(mesh.rings)
        // Scratch space for the indices of front-facing quads, refilled on every drawRings call;
        // it is as long as the full index list because at most every quad is kept.
        private val visibleIndices = ShortArray(mesh.triangleIndexCount)
        private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
        // Typefaces loaded from assets, one per font, on first use.
        private val typefaces = HashMap<WatchFont, Typeface>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        private val frameHandler = Handler(Looper.getMainLooper())
        private var lastFrameMs = 0L
        // Material of the current frame, seeded from a zero-length cycler step before any frame
        // runs and then replaced by every stepSimulation result.
        private var material = UnknotController.materialCycler.update(0f)

        private val frameLoop = object : Runnable {
            override fun run() {
                val now = SystemClock.uptimeMillis()
                // Elapsed uptime in seconds; for example, 33 ms since the last frame gives a 0.033
                // s step.
                material = UnknotController.stepSimulation((now - lastFrameMs) / 1000f)
                lastFrameMs = now
                mesh.updateMorph(UnknotController.knotSpring.value)
                // lockCanvas can return null when there is no surface; the frame is then skipped,
                // but the loop still reschedules.
                surfaceHolder.lockCanvas()?.let {
                    draw(it)
                    surfaceHolder.unlockCanvasAndPost(it)
                }
                // The delay starts after this frame's work, so frames come a little less often
                // than every 33 ms.
                frameHandler.postDelayed(this, 33)
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            // Removing the callback first keeps a second loop from starting when visibility is
            // reported twice.
            frameHandler.removeCallbacks(frameLoop)
            if (visible) {
                // Reset here so the first step after being hidden doesn't count the hidden time.
                lastFrameMs = SystemClock.uptimeMillis()
                frameHandler.post(frameLoop)
            }
        }

        override fun onDestroy() {
            frameHandler.removeCallbacks(frameLoop)
            super.onDestroy()
        }

        override fun onCommand(action: String?, x: Int, y: Int, z: Int, extras: Bundle?, resultRequested: Boolean): Bundle? {
            if (action == WallpaperManager.COMMAND_TAP) UnknotController.triggerTapBounce()
            return super.onCommand(action, x, y, z, extras, resultRequested)
        }

        fun draw(canvas: Canvas) {
            val w = canvas.width.toFloat()
            val h = canvas.height.toFloat()
            // Every size is a fraction of the shorter side; for example, 450 px gives digits 67.5
            // px high.
            val s = minOf(w, h)
            canvas.drawColor(Color.BLACK)
            val rings = shadeKnot(w / 2, h / 2, s)
            if (UnknotController.depthMode == DepthMode.INTERLEAVED_3D) {
                // The far half, then the digits, then the near half: the knot weaves through the time.
                drawRings(canvas, rings.subList(0, rings.size / 2))
                drawTime(canvas, w / 2, h / 2, s)
                drawRings(canvas, rings.subList(rings.size / 2, rings.size))
            } else {
                drawRings(canvas, rings)
                // The translucent panel is 0.6 s wide and runs from 0.13 s above the centre to
                // 0.14 s below it, behind the digits.
                paint.style = Paint.Style.FILL
                paint.color = 0x40D0E8FF
                canvas.drawRoundRect(w / 2 - s * 0.3f, h / 2 - s * 0.13f, w / 2 + s * 0.3f, h / 2 + s * 0.14f, s * 0.04f, s * 0.04f, paint)
                drawTime(canvas, w / 2, h / 2, s)
            }
            // Dials come last so they sit over the knot and the time; disabled ones are skipped.
            for (c in UnknotController.activeComplications) if (c.enabled) drawDial(canvas, c, w, h, s)
        }

        /**
         * Projects every vertex, tilted by the tilt springs, and colours it from the material;
         * returns the ring indices from far to near.
         */
        private fun shadeKnot(cx: Float, cy: Float, s: Float): List<Int> {
            val m = material
            // Tilt springs at 0.5 give no rotation; values of 0 and 1 tilt by -0.75 and 0.75 rad.
            val ax = (UnknotController.tiltSpringX.value - 0.5f) * 1.5f
            val ay = (UnknotController.tiltSpringY.value - 0.5f) * 1.5f
            val cosX = cos(ax)
            val sinX = sin(ax)
            val cosY = cos(ay)
            val sinY = sin(ay)
            // Unit light direction built from the material's azimuth and elevation.
            val lx = cos(m.lightElevationRad) * cos(m.lightAzimuthRad)
            val ly = cos(m.lightElevationRad) * sin(m.lightAzimuthRad)
            val lz = sin(m.lightElevationRad)
            // Half vector between the light and the viewer, who looks down the z axis.
            val hLen = sqrt(lx * lx + ly * ly + (lz + 1f) * (lz + 1f))
            // Roughness 0 gives a sharp highlight with exponent 64, and roughness 1 a broad one
            // with exponent 4.
            val shininess = 4f + (1f - m.roughness) * 60f
            val phase = SystemClock.uptimeMillis() / 1000f
            val rot = FloatArray(6)
            val v = mesh.vertexArray
            // ringDepth is a running sum, so it is cleared each frame.
            ringDepth.fill(0f)
            for (k in 0 until mesh.totalVerts) {
                val o = k * mesh.floatsPerVert
                // p = 0 rotates the position (floats 0 to 2) and p = 3 the normal (floats 3 to 5),
                // each about x by ax and then about y by ay.
                for (p in 0..3 step 3) {
                    val y = v[o + p + 1] * cosX - v[o + p + 2] * sinX
                    val z = v[o + p + 1] * sinX + v[o + p + 2] * cosX
                    rot[p] = v[o + p] * cosY + z * sinY
                    rot[p + 1] = y
                    rot[p + 2] = -v[o + p] * sinY + z * cosY
                }
                screenXY[k * 2] = cx + rot[0] * s
                // Screen y grows downwards, so model y is subtracted.
                screenXY[k * 2 + 1] = cy - rot[1] * s
                viewNormalZ[k] = rot[5]
                val ring = k / mesh.vertsV
                // Vertices past the last full ring add to no ring; a ring's summed z orders it,
                // and a larger sum means nearer.
                if (ring < mesh.rings) ringDepth[ring] += rot[2]

                // Lambert term; surfaces turned away from the light get 0.
                val diffuse = (rot[3] * lx + rot[4] * ly + rot[5] * lz).coerceAtLeast(0f)
                // Blinn-Phong highlight: the cosine to the normalised half vector, raised to
                // shininess and scaled down by roughness.
                val spec = ((rot[3] * lx + rot[4] * ly + rot[5] * (lz + 1f)) / hLen).coerceAtLeast(0f).pow(shininess) * (1f - m.roughness)
                // rim is 0 where the surface faces the viewer and 1 at the silhouette.
                val rim = 1f - abs(rot[5])
                // A wave along the vertex's seventh float, four cycles per unit, moving one cycle
                // per second.
                val pulse = m.uvPulse * (0.5f + 0.5f * sin(2f * Math.PI.toFloat() * (4f * v[o + 6] - phase)))
                val mix = (m.iridescence * rim + pulse).coerceIn(0f, 1f)
                // Clearcoat shows only near the silhouette, because rim is cubed.
                val gloss = m.clearcoat * rim * rim * rim * 0.4f
                fun channel(base: Float, accent: Float): Float {
                    val tint = base + (accent - base) * mix
                    // Diffuse keeps a 0.2 floor so shadowed sides still show the tint. Metalness
                    // tints the highlight: with metalness 1 and tint 0.5 it is halved, while
                    // metalness 0 leaves it white.
                    return (tint * (0.2f + 0.8f * diffuse) + spec * (1f + (tint - 1f) * m.metalness) + gloss).coerceIn(0f, 1f)
                }
                vertexColors[k] = Color.rgb(channel(m.baseR, m.accentR), channel(m.baseG, m.accentG), channel(m.baseB, m.accentB))
            }
            // Ascending summed z puts far rings first.
            return (0 until mesh.rings).sortedBy { ringDepth[it] }
        }

        private fun drawRings(canvas: Canvas, rings: List<Int>) {
            // Six indices per quad, forming two triangles; quad (i, j) owns the block starting at
            // (i * merid + j) * 6.
            val quad = 6
            var count = 0
            // Rings are drawn in the given order, so later, nearer ones paint over earlier ones;
            // each quad is judged by the normal at its first corner.
            for (i in rings) for (j in 0 until mesh.merid) {
                // A Canvas has no depth buffer: quads that face away are left out.
                if (viewNormalZ[i * mesh.vertsV + j] < 0f) continue
                triangleIndices.copyInto(visibleIndices, count, (i * mesh.merid + j) * quad, (i * mesh.merid + j + 1) * quad)
                count += quad
            }
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
            // vertexCount is the float count of screenXY, two per vertex; only the first count
            // indices are used.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, screenXY.size, screenXY, 0, null, 0, vertexColors, 0, visibleIndices, 0, count, paint)
        }

        private fun drawTime(canvas: Canvas, x: Float, y: Float, s: Float) {
            val font = UnknotController.currentFont
            paint.typeface = typefaces.getOrPut(font) { Typeface.createFromAsset(assets, font.assetPath) }
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            paint.textSize = s * 0.15f
            // Text is centred on x by the paint's alignment; the time's baseline sits 0.05 s below
            // the centre and the material name's 0.12 s below.
            canvas.drawText(LocalTime.now().format(timeFormat), x, y + s * 0.05f, paint)
            paint.textSize = s * 0.04f
            canvas.drawText(material.name, x, y + s * 0.12f, paint)
            // Cleared so later text, such as the dial labels, uses the default typeface.
            paint.typeface = null
        }

        private fun drawDial(canvas: Canvas, c: ComplicationVisualData, w: Float, h: Float, s: Float) {
            // Position scales with each side, and the radius with the shorter side.
            val x = c.normalizedX * w
            val y = c.normalizedY * h
            val r = c.normalizedRadius * s
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = s * 0.008f
            paint.color = Color.DKGRAY
            canvas.drawCircle(x, y, r, paint)
            // A progress of -1 draws no arc.
            if (c.progress != -1f) {
                paint.color = Color.rgb(material.accentR, material.accentG, material.accentB)
                // The arc starts at 12 o'clock and sweeps clockwise; progress 0.25 ends at 3
                // o'clock.
                canvas.drawArc(x - r, y - r, x + r, y + r, -90f, 360f * c.progress, false, paint)
            }
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            paint.textSize = r * 0.55f
            canvas.drawText(c.valueText, x, y + r * 0.15f, paint)
            paint.color = Color.LTGRAY
            paint.textSize = r * 0.3f
            canvas.drawText(c.labelText, x, y + r * 0.55f, paint)
        }
    }
}
