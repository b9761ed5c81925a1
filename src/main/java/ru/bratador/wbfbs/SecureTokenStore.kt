package ru.bratador.wbfbs

import android.content.Context

/** Keeps each seller's WB API token in the app's private preferences, keyed by seller id. */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("wb_tokens_v1", Context.MODE_PRIVATE)

    fun save(sellerId: String, token: String) {
        prefs.edit().putString(sellerId, token).apply()
    }

    fun read(sellerId: String): String =
        prefs.getString(sellerId, null) ?: error("Токен кабинета WB не найден. Добавьте кабинет заново.")

    fun remove(sellerId: String) {
        prefs.edit().remove(sellerId).apply()
    }
}
