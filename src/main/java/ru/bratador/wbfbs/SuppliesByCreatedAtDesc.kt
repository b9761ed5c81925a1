package ru.bratador.wbfbs

import kotlin.comparisons.compareValues

/** Newest supply first, by creation date. */
private class SuppliesByCreatedAtDesc : Comparator<WbSupply> {
    /**
     * Arguments swapped (b before a) to get descending order.
     */
    override fun compare(a: WbSupply, b: WbSupply) = compareValues(b.createdAt, a.createdAt)
}
