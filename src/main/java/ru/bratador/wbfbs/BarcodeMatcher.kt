package ru.bratador.wbfbs

/** Compares a typed or scanned code with an order's barcodes, id and article. */
object BarcodeMatcher {
    /** Drops spaces and control characters that scanners add, and ignores letter case. */
    fun normalize(raw: String): String = raw.filterNot { it.isWhitespace() || it.isISOControl() }.uppercase()

    fun matches(raw: String, order: WbOrder): Boolean {
        val code = normalize(raw)
        if (code.isEmpty()) return false
        return code == order.id.toString() ||
            order.skus.any { normalize(it) == code } ||
            normalize(order.article) == code
    }
}
