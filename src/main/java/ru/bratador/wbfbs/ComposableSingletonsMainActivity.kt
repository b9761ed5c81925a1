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

/**
 * Content lambdas that capture no state, each created once so every use shares one instance.
 */
internal object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$1789356584`: @Composable () -> Unit = {
        WbApp()
    }

    /**
     * Reads the color scheme already in effect where this runs and replaces only primary with
     * WbPurple; every other color stays as provided.
     */
    internal val `lambda$721709396`: @Composable () -> Unit = {
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme.copy(primary = WbPurple),
            content = `lambda$1789356584`,
        )
    }

    /**
     * Same text as the other "Понятно" value but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val `lambda$_1912845359`: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }

    internal val `lambda$1305744682`: @Composable () -> Unit = {
        Text(text = "Подключение Wildberries")
    }

    internal val `lambda$_1820012432`: @Composable RowScope.() -> Unit = {
        Text(text = "Перейти к продлению")
    }

    internal val `lambda$_1704616082`: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val `lambda$_462797996`: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }

    internal val `lambda$_1614919781`: @Composable () -> Unit = {
        Text(text = "WB FBS Сборщик")
    }

    /**
     * Icon with no text beside it, so its content description is the only label a screen reader
     * gets.
     */
    internal val `lambda$_152739335`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
    }

    internal val `lambda$2049205744`: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(16.dp)) {
            Text("Wildberries · FBS", color = WbPurple, fontWeight = FontWeight.Bold)
            // Tells the user that loading leaves orders unchanged and assembly starts only inside
            // a chosen task; keep it matching what the screen does.
            Text("Новые задания загружаются без изменения заказов. Сборка начинается только внутри выбранного задания.")
        }
    }

    internal val `lambda$_1534010485`: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Удалить")
    }

    internal val `lambda$223578081`: @Composable RowScope.() -> Unit = {
        Text("Продлить доступ")
    }

    /**
     * The icon has no description because the text beside it names the action; the leading space
     * in the text is the only gap, since a row adds none.
     */
    internal val `lambda$_2091501735`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
        Text(" Добавить кабинет WB")
    }

    internal val `lambda$_937285565`: @Composable () -> Unit = {
        Text("Штрихкод, артикул или ID")
    }

    /**
     * Same icon plus spaced-text pattern as above.
     */
    internal val `lambda$986496491`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
        Text(" Сканировать товар")
    }

    internal val `lambda$1428541767`: @Composable () -> Unit = {
        Icon(Icons.Default.Print, contentDescription = "Печать")
    }

    internal val `lambda$_1467748250`: @Composable RowScope.() -> Unit = {
        Text("Подставить учебный штрихкод")
    }

    internal val `lambda$_446717261`: @Composable RowScope.() -> Unit = {
        Text("Проверить ошибочный размер")
    }

    internal val `lambda$_1927015487`: @Composable RowScope.() -> Unit = {
        Text("Подставить учебный КИЗ")
    }

    internal val `lambda$55641154`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
        Text(" Сканировать единицу товара")
    }

    internal val `lambda$_34165601`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
        Text(" Сканировать DataMatrix / КИЗ")
    }

    /**
     * Color.Red is fixed and does not follow the theme, unlike primary.
     */
    internal val `lambda$1582715791`: @Composable RowScope.() -> Unit = {
        Text("Очистить локальную сборку", color = Color.Red)
    }

    internal val `lambda$_231076912`: @Composable RowScope.() -> Unit = {
        Text("Создать новую поставку")
    }

    internal val `lambda$406544486`: @Composable RowScope.() -> Unit = {
        Text("Распечатать через приложение")
    }

    internal val `lambda$_1991850463`: @Composable () -> Unit = {
        Text("Добавить кабинет Wildberries")
    }

    internal val `lambda$1512505266`: @Composable () -> Unit = {
        Text("API-токен")
    }

    internal val `lambda$_1674324467`: @Composable RowScope.() -> Unit = {
        Text("Проверить и сохранить")
    }

    internal val `lambda$1756605084`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
