/*
 * Immutable order whose KIZ requirement and acceptance are derived from its metadata key sets.
 */
package ru.bratador.wbfbs

data class WbOrder(
    val id: Long,
    val article: String,
    val nmId: Long,
    val chrtId: Long,
    val skus: Set<String>,
    val createdAt: String?,
    val requiredMeta: Set<String>,
    val optionalMeta: Set<String>
) {
    val requiresKiz: Boolean get() = "sgtin" in requiredMeta
    val acceptsKiz: Boolean get() = requiresKiz || "sgtin" in optionalMeta
    /**
     * A blank or whitespace-only article falls back to a label built from nmId.
     */
    val title: String get() = article.ifBlank { "Товар WB $nmId" }
}
