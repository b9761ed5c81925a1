/*
 * Seller identity and name, with inn defaulting to empty.
 */
package ru.bratador.wbfbs

data class WbSeller(
    val id: String,
    val name: String,
    val inn: String = ""
)
