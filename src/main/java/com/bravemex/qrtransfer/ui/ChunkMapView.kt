package com.bravemex.qrtransfer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.bravemex.qrtransfer.R
import java.util.BitSet
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Visual chunk-possession map: one cell per chunk, cor [R.color.ok] = recebido,
 * [R.color.missing] = faltando. Trocar a [BitSet] (via [update]) e repintar é barato
 * (invalidate) porque o paint é reutilizado. O grid escolhe o número de colunas que
 * dá a maior célula; quando não cabe em grade legível (célula < minCell), cai num
 * "strip" de 1 linha onde cada coluna de pixel é um bucket de chunks (cor por
 * fração recebida).
 */
class ChunkMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val minCell = 4f * density      // abaixo disso, usa strip
    private val maxCell = 28f * density
    private val gap = 1.5f * density
    private val radius = 2f * density

    private val have = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.ok) }
    private val missing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.missing) }
    private val partial = Paint()
    private val rect = RectF()

    private var total = 0
    private var map = BitSet()

    fun update(total: Int, map: BitSet) {
        this.total = total
        this.map = map
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (total <= 0) {
            rect.set(0f, 0f, w, h)
            canvas.drawRoundRect(rect, radius, radius, missing)
            return
        }
        val grid = bestGrid(w, h)
        if (grid == null) drawStrip(canvas, w, h) else drawGrid(canvas, w, h, grid)
    }

    private class Grid(val cols: Int, val rows: Int, val cell: Float)

    /** Melhor grid que cabe em largura (cols) e altura (rows), ou null se a grade
     *  ficaria ilegível (célula < minCell) → usa strip. */
    private fun bestGrid(w: Float, h: Float): Grid? {
        var best: Grid? = null
        for (cols in 1..total) {
            val rows = ceil(total.toDouble() / cols).toInt()
            // Example: total 10, w 100, h 50. Four columns give 3 rows and a cell of 16.7, five
            // give 2 rows and 20, ten give 1 row and 10, so five columns win.
            val cell = min(min(w / cols, h / rows), maxCell)
            // Strict > keeps the fewest columns on ties, such as when maxCell caps several.
            if (best == null || cell > best.cell) best = Grid(cols, rows, cell)
            // More columns only narrow w / cols, so once it drops below minCell no later grid can
            // be legible.
            if (w / cols < minCell) break          // colunas demais → célula menor
            if (cols == total) break               // 1 linha já cobre
        }
        if (best == null || best.cell < minCell) return null
        return best
    }

    private fun drawGrid(canvas: Canvas, w: Float, h: Float, g: Grid) {
        val gridH = g.rows * g.cell
        val top = (h - gridH) / 2f                 // centraliza verticalmente
        for (i in 0 until total) {
            val row = i / g.cols
            // The last row holds only the remainder: total 10 with 4 columns leaves 2 cells there.
            val cellsInRow = if (row == g.rows - 1) total - row * g.cols else g.cols
            val rowLeft = (w - cellsInRow * g.cell) / 2f   // última linha centralizada
            val x = rowLeft + (i % g.cols) * g.cell
            val y = top + row * g.cell
            rect.set(x + gap / 2f, y + gap / 2f, x + g.cell - gap / 2f, y + g.cell - gap / 2f)
            canvas.drawRoundRect(rect, radius, radius, if (map.get(i)) have else missing)
        }
    }

    private fun drawStrip(canvas: Canvas, w: Float, h: Float) {
        val cols = max(1, w.toInt())               // ~1px por coluna
        for (px in 0 until cols) {
            // Long math avoids overflow of px * total. With w 200 and total 1000 each pixel covers
            // 5 chunks. With total 100, end is forced to start + 1, so a chunk spans two pixels.
            val start = (px.toLong() * total / cols).toInt()
            val end = max(start + 1, ((px + 1).toLong() * total / cols).toInt())
            var got = 0
            for (i in start until end) if (map.get(i)) got++
            val p = when {
                got == 0 -> missing
                got == end - start -> have
                else -> {
                    // t is the fraction received: 0 gives the missing colour, 1 the have colour.
                    partial.color = blend(missing.color, have.color, got.toFloat() / (end - start))
                    partial
                }
            }
            canvas.drawRect(px.toFloat(), 0f, (px + 1).toFloat(), h, p)
        }
    }

    private fun blendChannel(a: Int, t: Float, b: Int, shift: Int): Int {
        val ca = (a shr shift) and 0xFF
        val cb = (b shr shift) and 0xFF
        return ((ca * (1f - t) + cb * t).toInt()) shl shift
    }

    /**
     * Alpha is forced opaque, and the inputs' alpha is ignored.
     */
    private fun blend(a: Int, b: Int, t: Float): Int =
        (0xFF shl 24) or blendChannel(a, t, b, 16) or blendChannel(a, t, b, 8) or blendChannel(a, t, b, 0)
}
