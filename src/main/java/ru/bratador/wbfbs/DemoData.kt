package ru.bratador.wbfbs

/** The training cabinet: one article in two sizes, one needing a KIZ and one taking none. */
object DemoData {
    val seller = WbSeller("demo-wb-local", "Учебный магазин WB")

    private val ids = listOf(100001L, 100002L)

    fun orders(): List<WbOrder> = listOf(
        WbOrder(100001L, "DEMO-FUTBOLKA", 90000001L, 48L, setOf(barcode(100001L)), "2026-01-10T09:00:00Z", setOf("sgtin"), emptySet()),
        WbOrder(100002L, "DEMO-FUTBOLKA", 90000001L, 50L, setOf(barcode(100002L)), "2026-01-10T09:05:00Z", emptySet(), emptySet()),
    )

    fun requireOrder(seller: WbSeller, order: WbOrder) {
        require(seller.id == this.seller.id && order.id in ids) { "Это действие доступно только для учебных заданий." }
    }

    /** The order's product barcode (its SKU). */
    fun barcode(id: Long): String = "2000000$id"

    fun gtin(id: Long): String = "0" + barcode(id)

    /** A GS1 DataMatrix KIZ for the order's GTIN: AI 01, serial AI 21, GS, check AI 93. */
    fun mark(id: Long): String = "01${gtin(id)}21DEMO$id\u001D93TEST"
}
