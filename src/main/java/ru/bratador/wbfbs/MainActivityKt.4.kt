package ru.bratador.wbfbs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val WbPurple = Color(0xFFCB11AB)

// Trash-can icon drawn from lines and a rectangle.
@Composable
private fun DeleteIcon() {
    Canvas(modifier = Modifier.size(18.dp)) {
        // All coordinates are fractions of the canvas size, so the icon scales with the 18.dp box.
        val stroke = 2.dp.toPx()
        val w = size.width
        val h = size.height
        drawLine(SolidColor(WbPurple), Offset(w * 0.25f, h * 0.3f), Offset(w * 0.75f, h * 0.3f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.35f, h * 0.3f), Offset(w * 0.35f, h * 0.85f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.65f, h * 0.3f), Offset(w * 0.65f, h * 0.85f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.2f, h * 0.15f), Offset(w * 0.8f, h * 0.15f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.35f, h * 0.15f), Offset(w * 0.35f, h * 0.05f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.65f, h * 0.15f), Offset(w * 0.65f, h * 0.05f), stroke)
        // The outline covers the body between the wall lines, spanning 0.25 to 0.75 of the width
        // and 0.3 to 0.85 of the height.
        drawRect(
            color = WbPurple,
            topLeft = Offset(w * 0.25f, h * 0.3f),
            size = Size(w * 0.5f, h * 0.55f),
            style = Stroke(width = stroke)
        )
    }
}

@Composable
private fun SellerCard(store: AppStore, seller: WbSeller) {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    Text(seller.name, fontWeight = FontWeight.Bold)
                    // The INN line is omitted when the INN is blank.
                    if (seller.inn.isNotBlank()) Text("ИНН ${seller.inn}", color = Color.Gray)
                }
                IconButton(onClick = { store.remove(seller) }) {
                    DeleteIcon()
                }
            }
            Text(store.licenseText(seller), color = WbPurple, fontWeight = FontWeight.SemiBold)
            if (store.licenseNeedsRenewal(seller)) {
                // The button appears only when renewal is needed, and it is disabled while the
                // store is busy.
                TextButton(onClick = { store.openLicenseHelp(seller) }, enabled = !store.busy) {
                    Text("Продлить лицензию")
                }
            }
            // Error text is shown only when failures has an entry for this seller.
            store.failures[seller.id]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // A seller with no entry in supplies is treated as having no open supplies.
            val sellerSupplies = store.supplies[seller.id].orEmpty()
            Text(
                if (sellerSupplies.isEmpty()) {
                    "Открытых поставок нет — приложение создаст её при первой сборке."
                } else {
                    "Поставка: ${store.selectedSupply[seller.id] ?: sellerSupplies.first().id}"
                }
            )
        }
    }
}

@Composable
private fun RowScope.OrdersToggleLabel(orders: List<*>, expanded: MutableState<Boolean>) {
    // The prefix names the action a tap will take: "Свернуть" while expanded, "Показать" while
    // collapsed.
    val prefix = if (expanded.value) "Свернуть" else "Показать"
    Text("$prefix · Заказы к сборке · ${orders.size}")
}

@Composable
private fun RowScope.StickersToggleLabel(assemblies: List<*>, expanded: MutableState<Boolean>) {
    val prefix = if (expanded.value) "Свернуть" else "Показать"
    Text("$prefix · Готовые стикеры · ${assemblies.size}")
}
