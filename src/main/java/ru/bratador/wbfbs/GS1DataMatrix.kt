package ru.bratador.wbfbs

object GS1DataMatrix {
    // An optional symbology identifier such as "]d2" and an optional GS, then AI 01 with 14 digits.
    private val start = Regex("^(?:\\][A-Za-z][0-9])?\u001D?01(\\d{14})")

    /** The GTIN-14 that a GS1 DataMatrix string starts with, or null. */
    fun gtin14(raw: String): String? = start.find(raw.trim())?.groupValues?.get(1)
}
