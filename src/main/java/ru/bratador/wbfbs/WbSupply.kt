/*
 * Immutable supply record with a done flag and nullable createdAt.
 */
package ru.bratador.wbfbs

data class WbSupply(
    val id: String,
    val name: String,
    val done: Boolean,
    val createdAt: String?
)
