/*
 * Draws a demo FBS sticker marked as a sample and saves it as a PDF or PNG file. Both outputs
 * share draw(), which lays everything out on a fixed 600 by 870 canvas; the PNG uses that size
 * directly, and the PDF scales it onto a small page. The code patterns come from DemoLabelCode:
 * rows() is painted as square cells and bars() as stacked stripes. Files go to filesDir/labels and
 * are overwritten for the same id and extension.
 */
package ru.bratador.wbfbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.graphics.toArgb
import java.io.File
import java.io.IOException

object SampleLabel {
    private const val WIDTH = 600
    private const val HEIGHT = 870

    /**
     * A new Paint on each call keeps text styles from leaking between calls.
     */
    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, bold: Boolean = false, color: Int = Color.BLACK, align: Paint.Align = Paint.Align.LEFT) {
        canvas.drawText(value, x, y, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            isFakeBoldText = bold
            textAlign = align
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        })
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        canvas.drawLine(x1, y1, x2, y2, Paint().apply { color = Color.BLACK; strokeWidth = 2f })
    }

    /**
     * cell = size / (rows + 8) leaves a four-cell white border on every side, and the remainder of
     * the integer division is split around the grid. For example, a 21-row grid in 123 px gives
     * cell 4, content 116 and a 1 px offset. The column count is not used for sizing.
     */
    private fun qr(canvas: Canvas, id: String, x: Int, y: Int, size: Int) {
        val grid = DemoLabelCode.rows(id)
        val cell = size / (grid.size + 8)
        val content = cell * (grid.size + 8)
        val left = x + (size - content) / 2
        val top = y + (size - content) / 2
        val paint = Paint().apply { color = Color.WHITE; isAntiAlias = false }
        canvas.drawRect(x.toFloat(), y.toFloat(), (x + size).toFloat(), (y + size).toFloat(), paint)
        paint.color = Color.BLACK
        grid.forEachIndexed { row, bits -> bits.forEachIndexed { column, bit ->
            if (bit == '1') canvas.drawRect((left + (column + 4) * cell).toFloat(), (top + (row + 4) * cell).toFloat(), (left + (column + 5) * cell).toFloat(), (top + (row + 5) * cell).toFloat(), paint)
        } }
    }

    /**
     * The bars run along the height: each character of bars() is one horizontal strip spanning the
     * full width, read from top to bottom.
     */
    private fun barcode(canvas: Canvas, id: String, x: Float, y: Float, width: Float, height: Float) {
        val bars = DemoLabelCode.bars(id)
        val unit = height / bars.length
        val paint = Paint().apply { color = Color.BLACK; isAntiAlias = false }
        bars.forEachIndexed { index, bit -> if (bit == '1') canvas.drawRect(x, y + index * unit, x + width, y + (index + 1) * unit, paint) }
    }

    private fun draw(canvas: Canvas, id: String) {
        DemoLabelCode.payload(id)
        canvas.drawColor(Color.WHITE)
        text(canvas, "ОБРАЗЕЦ · НЕ ДЛЯ ОТГРУЗКИ", 300f, 30f, 24f, true, align = Paint.Align.CENTER)
        qr(canvas, id, 28, 58, 123)
        qr(canvas, id, 449, 58, 123)
        text(canvas, "WB", 300f, 149f, 91f, true, WbPurple.toArgb(), Paint.Align.CENTER)
        qr(canvas, id, 105, 209, 390)
        barcode(canvas, id, 28f, 224f, 64f, 360f)
        barcode(canvas, id, 508f, 224f, 64f, 360f)
        qr(canvas, id, 28, 650, 123)
        qr(canvas, id, 449, 650, 123)
        text(canvas, "DEMO", 300f, 662f, 44f, true, align = Paint.Align.CENTER)
        // The part after the last dash, or the whole id if it has none.
        text(canvas, id.substringAfterLast('-'), 300f, 731f, 60f, true, align = Paint.Align.CENTER)
        text(canvas, "Учебный стикер FBS", 300f, 808f, 26f, align = Paint.Align.CENTER)
        text(canvas, "НЕ ДЛЯ ОТГРУЗКИ", 300f, 850f, 29f, true, align = Paint.Align.CENTER)
    }

    private fun file(context: Context, id: String, extension: String): File {
        DemoLabelCode.payload(id)
        // mkdirs() returns false when the directory already exists; its result is ignored.
        val directory = File(context.filesDir, "labels").apply { mkdirs() }
        return File(directory, "sample-$id.$extension")
    }

    @Throws(IOException::class)
    fun pdf(context: Context, id: String): File {
        val destination = file(context, id, "pdf")
        val document = PdfDocument()
        try {
            // The page size is in PostScript points (1/72 inch), and the scale maps the 600 by 870
            // layout onto 113 by 164.
            val page = document.startPage(PdfDocument.PageInfo.Builder(113, 164, 1).create())
            page.canvas.scale(113f / WIDTH, 164f / HEIGHT)
            draw(page.canvas, id)
            document.finishPage(page)
            destination.outputStream().use(document::writeTo)
        } finally { document.close() }
        return destination
    }

    @Throws(IOException::class)
    fun png(context: Context, id: String): File {
        val destination = file(context, id, "png")
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        try {
            draw(Canvas(bitmap), id)
            destination.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally { bitmap.recycle() }
        return destination
    }
}
