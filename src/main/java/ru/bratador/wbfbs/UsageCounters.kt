package ru.bratador.wbfbs

import android.content.Context

enum class UsageEvent {
    KEY_CHECK_START,
    KEY_CHECK_SUCCESS,
    KEY_CHECK_FAILURE,
    CONNECT_OPEN,
    DEMO_OPEN,
    DEMO_COMPLETE,
}

/** Counts app starts and usage events on the device only; nothing is sent anywhere. */
class UsageCounters(context: Context) {
    private val prefs = context.getSharedPreferences("fbs_usage_v1", Context.MODE_PRIVATE)

    fun opened() = increment("OPENED")

    fun record(event: UsageEvent) = increment(event.name)

    private fun increment(name: String) {
        prefs.edit().putInt(name, prefs.getInt(name, 0) + 1).apply()
    }
}
