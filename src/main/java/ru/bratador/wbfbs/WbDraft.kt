/*
 * Mutable working state for one order, keyed by seller and order id.
 */
package ru.bratador.wbfbs

/**
 * updatedAt is set once at construction and stays unchanged when the other vars change.
 */
data class WbDraft(
    val sellerId: String,
    val orderId: Long,
    var productScanned: Boolean = false,
    var scannedBarcode: String? = null,
    var dataMatrix: String? = null,
    var supplyId: String? = null,
    var assembled: Boolean = false,
    var labelPath: String? = null,
    var phase: String? = null,
    var lastError: String? = null,
    var updatedAt: Long = System.currentTimeMillis()
)
