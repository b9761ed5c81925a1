/*
 * Swaps the arguments to compareValues so larger updatedAt values sort first.
 */
package ru.bratador.wbfbs

import kotlin.comparisons.compareValues

/** Most-recently-updated first. */
private class CompletedByUpdatedAtDesc : Comparator<WbDraft> {
    override fun compare(a: WbDraft, b: WbDraft) = compareValues(b.updatedAt, a.updatedAt)
}
