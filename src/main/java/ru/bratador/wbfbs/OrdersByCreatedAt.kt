/*
 * Sorts orders by createdAt ascending, oldest first, via compareValues.
 */
package ru.bratador.wbfbs

import kotlin.comparisons.compareValues

private class OrdersByCreatedAt : Comparator<WbOrder> {
    override fun compare(a: WbOrder, b: WbOrder) = compareValues(a.createdAt, b.createdAt)
}
