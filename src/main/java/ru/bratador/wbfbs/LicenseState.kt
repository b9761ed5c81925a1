/*
 * Holds one license answer and turns it into the access check and the status line shown for each
 * seller.
 */
package ru.bratador.wbfbs

data class LicenseState(val status: String, val expiresAt: Long, val checkedAt: Long) {
    fun permitsNewAssembly(now: Long = System.currentTimeMillis()): Boolean =
        status in setOf("trial", "active") && expiresAt > now

    fun text(now: Long = System.currentTimeMillis()): String {
        if (!permitsNewAssembly(now)) return "Доступ закончился"
        // Days round up: 1 ms left gives 1 day, and one day plus 1 ms gives 2.
        val days = (maxOf(expiresAt - now, 0L) + 86_399_999L) / 86_400_000L
        return when (status) {
            "active" -> "Лицензия активна · осталось $days дн."
            "trial" -> "Пробный доступ · осталось $days дн."
            else -> "Доступ закончился"
        }
    }
}
