package ru.bratador.wbfbs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File

/**
 * Draws the packer's work label for one order (number, title, article, barcodes, seller) as a PNG
 * under files/labels and returns the file. The same order overwrites its earlier label.
 */
internal fun AppStore.renderWorkLabel(order: WbOrder, sellerName: String): File {
    val lines = listOf(
        "Задание ${order.id}" to 56f,
        order.title to 34f,
        "Артикул: ${order.article}" to 30f,
        "nmID: ${order.nmId}" to 30f,
    ) + order.skus.map { "ШК: $it" to 30f } + (sellerName to 28f)
    val bitmap = Bitmap.createBitmap(600, 120 + lines.size * 64, Bitmap.Config.ARGB_8888)
    val file = File(application.filesDir, "labels").apply { mkdirs() }
        .resolve("work-${order.id}.png")
    try {
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        lines.forEachIndexed { index, (text, size) ->
            paint.textSize = size
            paint.isFakeBoldText = index == 0
            canvas.drawText(text, 28f, 90f + index * 64f, paint)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } finally { bitmap.recycle() }
    return file
}
