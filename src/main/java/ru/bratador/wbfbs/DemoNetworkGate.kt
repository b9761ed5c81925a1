package ru.bratador.wbfbs

/** Blocks every server request while the demo is active. */
object DemoNetworkGate {
    @Volatile
    private var active = false

    fun setActive(value: Boolean) {
        active = value
    }

    fun requireLive() {
        check(!active) { "В демонстрации запросы к серверам не отправляются." }
    }
}
