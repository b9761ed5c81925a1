/*
 * Holds the button labels of the demo flow as stored composable lambdas. Each lambda has a
 * RowScope receiver, so it can be passed straight into a Material button's content slot. Each one
 * only emits a fixed Russian Text.
 */
package ru.bratador.wbfbs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DemoUiContent {
    internal val tryDemoLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Попробовать без API-ключа")
    }

    internal val connectShopLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Подключить свой магазин")
    }

    internal val restartLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Начать заново")
    }

    internal val bannerConnectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Подключить магазин")
    }

    /**
     * This is the longest label here. Its width inside a button depends on the row space the
     * caller gives it.
     */
    internal val shareSampleLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Передать образец в приложение печати")
    }

    internal val backToOrdersLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Вернуться к заданиям")
    }
}
