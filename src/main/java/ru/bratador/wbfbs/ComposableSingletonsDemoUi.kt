package ru.bratador.wbfbs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is a content lambda with no captured state, created once and shared by every use, so
 * changing a label here changes it everywhere.
 */
internal object `ComposableSingletons$DemoUiKt` {
    internal val `lambda$4772710`: @Composable RowScope.() -> Unit = {
        Text(text = "Попробовать без API-ключа")
    }

    internal val `lambda$_315923548`: @Composable RowScope.() -> Unit = {
        Text(text = "Подключить свой магазин")
    }

    internal val `lambda$_1626777476`: @Composable RowScope.() -> Unit = {
        Text(text = "Начать заново")
    }

    internal val `lambda$874104165`: @Composable RowScope.() -> Unit = {
        Text(text = "Подключить магазин")
    }

    internal val `lambda$439569435`: @Composable RowScope.() -> Unit = {
        Text(text = "Передать образец в приложение печати")
    }

    internal val `lambda$2072432046`: @Composable RowScope.() -> Unit = {
        Text(text = "Вернуться к заданиям")
    }
}
