package ru.bratador.wbfbs

/** Pulls fresh WB data for one seller: new orders + supplies that are not done. */
internal suspend fun AppStore.refreshOrdersAndSupplies(seller: WbSeller) =
        WbApi(tokens.read(seller.id)).let { api -> api.newOrders() to api.supplies().filterNot { it.done } }
