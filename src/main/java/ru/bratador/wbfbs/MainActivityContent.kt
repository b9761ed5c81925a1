/*
 * Holds the app's root composable and the fixed texts and icons of its main screens as composable
 * lambda values. The app value wraps WbApp in MaterialTheme with only the primary color changed to
 * WbPurple, so any component in WbApp that uses primary gets that color. Lambdas with a RowScope
 * receiver fit button content slots, and plain () -> Unit ones fit title, label and icon slots.
 * Because each is a val, every call site reuses one lambda instance.
 */
package ru.bratador.wbfbs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object MainActivityContent {
    internal val wbApp: @Composable () -> Unit = {
        WbApp()
    }

    /**
     * MaterialTheme.colorScheme is read from the enclosing theme, or the default scheme if there
     * is none. copy replaces only primary, so every other color stays as inherited.
     */
    internal val app: @Composable () -> Unit = {
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme.copy(primary = WbPurple),
            content = wbApp,
        )
    }

    /**
     * Shows the same text as connectionGotItLabel, but the two are separate lambda instances.
     */
    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }

    internal val connectionTitle: @Composable () -> Unit = {
        Text(text = "Подключение Wildberries")
    }

    internal val renewalLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Перейти к продлению")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val connectionGotItLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }

    internal val appTitle: @Composable () -> Unit = {
        Text(text = "WB FBS Сборщик")
    }

    /**
     * The contentDescription is what accessibility services announce, since the icon itself has no
     * visible text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
    }

    /**
     * The ColumnScope receiver is not used. The body nests its own Column padded by 16.dp, so the
     * two texts stack with inner spacing.
     */
    internal val introCardContent: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(16.dp)) {
            // The title uses WbPurple directly, which matches the primary color that app sets.
            Text("Wildberries · FBS", color = WbPurple, fontWeight = FontWeight.Bold)
            Text("Новые задания загружаются без изменения заказов. Сборка начинается только внутри выбранного задания.")
        }
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Удалить")
    }

    internal val renewAccessLabel: @Composable RowScope.() -> Unit = {
        Text("Продлить доступ")
    }

    /**
     * The icon has a null contentDescription, so accessibility services treat it as decorative and
     * the text beside it names the action. The leading space in the text keeps it apart from the
     * icon.
     */
    internal val addCabinetLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
        Text(" Добавить кабинет WB")
    }

    internal val searchFieldLabel: @Composable () -> Unit = {
        Text("Штрихкод, артикул или ID")
    }

    /**
     * This label follows the same icon-plus-text pattern as addCabinetLabel: a decorative icon,
     * then text that starts with a space.
     */
    internal val scanProductLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
        Text(" Сканировать товар")
    }

    internal val printIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Print, contentDescription = "Печать")
    }

    internal val demoBarcodeLabel: @Composable RowScope.() -> Unit = {
        Text("Подставить учебный штрихкод")
    }

    internal val demoWrongSizeLabel: @Composable RowScope.() -> Unit = {
        Text("Проверить ошибочный размер")
    }

    internal val demoMarkLabel: @Composable RowScope.() -> Unit = {
        Text("Подставить учебный КИЗ")
    }

    internal val scanUnitLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
        Text(" Сканировать единицу товара")
    }

    /**
     * This label uses the same scanner icon as the other scan labels, so only the text tells them
     * apart.
     */
    internal val scanDataMatrixLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
        Text(" Сканировать DataMatrix / КИЗ")
    }

    /**
     * Color.Red is fixed rather than taken from the theme, so it stays red whatever colorScheme
     * app supplies.
     */
    internal val clearDraftLabel: @Composable RowScope.() -> Unit = {
        Text("Очистить локальную сборку", color = Color.Red)
    }

    internal val createSupplyLabel: @Composable RowScope.() -> Unit = {
        Text("Создать новую поставку")
    }

    internal val printViaAppLabel: @Composable RowScope.() -> Unit = {
        Text("Распечатать через приложение")
    }

    internal val addCabinetTitle: @Composable () -> Unit = {
        Text("Добавить кабинет Wildberries")
    }

    /**
     * This label sits in the token input field. The entered value is handled elsewhere.
     */
    internal val tokenFieldLabel: @Composable () -> Unit = {
        Text("API-токен")
    }

    internal val checkAndSaveLabel: @Composable RowScope.() -> Unit = {
        Text("Проверить и сохранить")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
