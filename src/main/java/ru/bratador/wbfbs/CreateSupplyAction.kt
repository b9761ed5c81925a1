package ru.bratador.wbfbs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Creates a new supply in the seller's cabinet, named after the current date and time. */
internal suspend fun AppStore.createSupplyAction(seller: WbSeller): WbSupply {
    // Name holds day, month and 24-hour time only, so names can repeat across years.
    val name = "Сборка ${SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date())}"
    return WbApi(tokens.read(seller.id)).createSupply(name)
}
