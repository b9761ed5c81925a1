package ru.bratador.wbfbs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Validates a pasted WB token, saves it for the seller and checks that seller's license. */
internal suspend fun AppStore.addSeller(secret: String, onSuccess: () -> Unit) {
    // Network work runs on IO; only a seller fetch failure reaches onFailure.
    runCatching { withContext(Dispatchers.IO) { addLicenseCheck(secret) } }
        .onSuccess { (seller, licenseResult) ->
            usage.record(UsageEvent.KEY_CHECK_SUCCESS)
            tokens.save(seller.id, secret)
            // Drop any existing entry by id so re-adding a seller replaces it.
            sellers.removeAll { it.id == seller.id }
            sellers.add(seller)
            // A failed license check keeps any earlier license for this seller.
            licenseResult.getOrNull()?.let { licenses[seller.id] = it }
            persist()
            busy = false
            onSuccess()
            refresh()
            if (licenseResult.exceptionOrNull() != null) {
                // The cabinet is kept even though the license server did not answer; its license stays unset.
                message = "Кабинет добавлен, но сервер доступа временно не ответил. Повторите проверку позже."
            }
        }
        .onFailure {
            usage.record(UsageEvent.KEY_CHECK_FAILURE)
            busy = false
            message = it.message ?: "Не удалось проверить кабинет Wildberries."
        }
}
