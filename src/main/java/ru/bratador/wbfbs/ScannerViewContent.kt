/*
 * Holds the scanner view's two button labels as RowScope composable lambdas, ready for Material
 * button content slots.
 */
package ru.bratador.wbfbs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ScannerViewContent {
    internal val applyCodeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Применить код")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }
}
