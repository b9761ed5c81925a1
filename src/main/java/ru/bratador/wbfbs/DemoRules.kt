package ru.bratador.wbfbs

object DemoRules {
    /** Refuses a training mark whose GTIN belongs to another product; a mark with none is left to the caller. */
    fun validateMark(raw: String, gtin: String) {
        val found = GS1DataMatrix.gtin14(raw) ?: return
        require(found == gtin) { "Этот КИЗ относится к другому товару: GTIN $found вместо $gtin." }
    }
}
