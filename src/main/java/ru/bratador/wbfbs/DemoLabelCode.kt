package ru.bratador.wbfbs

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import com.google.zxing.oned.Code128Writer

/** The codes printed on a sample label: a QR code and a Code 128 barcode of the same text. */
object DemoLabelCode {
    fun payload(id: String): String {
        require(id.isNotBlank() && id.length <= 40 && id.all { it.code in 33..126 }) {
            "Образец нельзя закодировать: «$id»."
        }
        return id
    }

    /** QR modules row by row, '1' for a dark module, without a quiet zone. */
    fun rows(id: String): List<String> {
        val matrix = Encoder.encode(payload(id), ErrorCorrectionLevel.M).matrix
        return List(matrix.height) { y -> buildString { for (x in 0 until matrix.width) append(if (matrix.get(x, y).toInt() == 1) '1' else '0') } }
    }

    /** Code 128 modules, '1' for a bar. */
    fun bars(id: String): String =
        Code128Writer().encode(payload(id)).joinToString("") { if (it) "1" else "0" }
}
