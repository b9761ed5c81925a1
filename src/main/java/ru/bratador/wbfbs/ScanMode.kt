/*
 * Tells handleScan whether an open order's code is a product barcode or a KIZ DataMatrix.
 */
package ru.bratador.wbfbs

enum class ScanMode {
    PRODUCT,
    DATA_MATRIX,
}
