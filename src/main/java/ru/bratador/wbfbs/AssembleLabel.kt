package ru.bratador.wbfbs

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Assembles one job's label: verifies the order is still in WB "new" (and unchanged), adds it to a
 * supply, attaches the KIZ, fetches the WB sticker PNG and saves it to the app's files directory,
 * recording the supply on the draft so a re-run skips the supply step. Returns the saved file.
 */
internal suspend fun AppStore.assembleLabel(seller: WbSeller, draft: WbDraft, order: WbOrder): File {
        val api = WbApi(tokens.read(seller.id))
        // Once the order has been added to a supply, the supply id is on the draft and this step is skipped.
        if (draft.supplyId == null) {
            // Re-read from WB so an order that left "new" status is never added to a supply.
            val confirmed = api.newOrders().firstOrNull { it.id == order.id }
                ?: error("Задание уже не находится в статусе «Новое». Обновите кабинет.")
            if (confirmed.skus != order.skus) error("Данные задания изменились. Обновите кабинет и пересканируйте товар.")
            // Without a selected supply, one is created, prepended to the cached list and selected
            // for later orders.
            val supplyId = selectedSupply[seller.id] ?: run {
                val created = api.createSupply("Сборка ${SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date())}")
                (supplies[seller.id] ?: emptyList()).also { supplies[seller.id] = listOf(created) + it; }
                created.id.also { selectedSupply[seller.id] = it; }
            }
            draft.phase = "Добавляем задание в поставку…"
            publish(draft)
            api.addOrderToSupply(supplyId, order.id)
            // Set only after WB accepted the order, so a failed add is retried on re-run.
            draft.supplyId = supplyId
            publish(draft)
        }
        // KIZ attach is not recorded on the draft, so it repeats on every re-run.
        draft.dataMatrix?.let {
            draft.phase = "Привязываем КИЗ к заданию…"
            publish(draft)
            api.attachKiz(order.id, it)
        }
        draft.phase = "Получаем стикер WB…"
        publish(draft)
        val png = api.stickerPng(order.id)
        if (png.size < 100) error("Wildberries вернул пустой стикер.")
        val file = File(application.filesDir, "labels").apply { mkdirs() }
            .resolve("WB-${order.id}-${System.currentTimeMillis()}.png")
        file.writeBytes(png)
        return file
    }
