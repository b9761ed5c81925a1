package ru.bratador.wbfbs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

val WbPurple = Color(0xFFCB11AB)

@Composable
private fun OrderScreen(
    store: AppStore,
    match: Pair<WbSeller, WbOrder>,
    scan: (ScanMode) -> Unit,
    share: (File) -> Unit,
    modifier: Modifier = Modifier
) {
    val (seller, order) = match
    // The draft is looked up by both seller id and order id.
    val draft = store.draft(seller.id, order.id)
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Задание ${order.id}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(seller.name, color = WbPurple)
                Text(order.title, fontWeight = FontWeight.Bold)
                Text("Артикул: ${order.article} · nmID: ${order.nmId}")
                Text("Штрихкоды: ${order.skus.joinToString()}", color = Color.Gray)
            }
        }
        // The demo shortcuts disappear once the draft is assembled; the KIZ simulation appears
        // only when the order accepts KIZ.
        if (store.isDemo() && !draft.assembled) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Попробуйте без камеры", fontWeight = FontWeight.Bold)
                Button(
                    onClick = { store.demoBarcode(seller, order) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Симулировать сканирование товара") }
                TextButton(
                    onClick = { store.demoBarcode(seller, order, true) }
                ) { Text("Симулировать чужой штрихкод") }
                if (order.acceptsKiz) {
                    Button(
                        onClick = { store.demoMark(seller, order) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Симулировать DataMatrix КИЗ") }
                }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { scan(ScanMode.PRODUCT) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Сканировать штрихкод товара") }
                Text(if (draft.productScanned) "✓ Товар считан" else "Товар ещё не считан",
                    color = if (draft.productScanned) Color(0xFF009A3E) else Color.Gray)
                if (order.acceptsKiz) {
                    OutlinedButton(
                        onClick = { scan(ScanMode.DATA_MATRIX) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Сканировать КИЗ DataMatrix") }
                    Text(
                        when {
                            // Branch order matters: a scanned KIZ wins over the requirement text,
                            // and requiresKiz is only consulted when acceptsKiz is true.
                            draft.dataMatrix != null -> "✓ КИЗ считан"
                            order.requiresKiz -> "WB требует КИЗ"
                            else -> "WB принимает КИЗ — рекомендуем считать"
                        },
                        color = if (draft.dataMatrix != null) Color(0xFF009A3E) else WbPurple
                    )
                } else Text("По данным WB КИЗ для задания не предусмотрен", color = Color.Gray)
                // The work label can be opened at any time; it does not wait for any scan.
                TextButton(
                    onClick = { store.renderWorkLabel(order, seller.name) }
                ) { Text("Открыть наклейку раскладчика и распечатать") }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Поставка WB", fontWeight = FontWeight.Bold)
                // A seller with no entry gets an empty list, which shows the note that assembly
                // will create a new supply.
                val supplies = store.supplies[seller.id].orEmpty()
                if (supplies.isEmpty()) Text("При сборке будет создана новая поставка.", color = Color.Gray)
                supplies.forEach { supply ->
                    OutlinedButton(
                        onClick = { store.selectedSupply[seller.id] = supply.id },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The checkmark marks the seller's selected supply; a blank supply name
                        // falls back to its id.
                        Text((if (store.selectedSupply[seller.id] == supply.id) "✓ " else "") + supply.name.ifBlank { supply.id })
                    }
                }
                TextButton(
                    onClick = { store.createSupply(seller) }
                ) { Text("Создать новую поставку") }
            }
        }
        // Phase and error are separate fields, so both lines can appear at once.
        draft.phase?.let { Text(it, color = WbPurple, fontWeight = FontWeight.Bold) }
        draft.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Demo mode skips the scan checks; otherwise the product and, where WB accepts it, the KIZ must be scanned
        val canAssemble = store.workingId == null &&
                (store.isDemo() || draft.productScanned && (!order.acceptsKiz || draft.dataMatrix != null))
        Button(
            onClick = { store.assemble(seller, order, share) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = canAssemble
        ) {
            Icon(if (draft.assembled) Icons.Default.CheckCircle else Icons.Default.Print, null)
            // Demo is tested before assembled, so demo mode never shows "Стикер готов"; an
            // assembled demo draft offers the sample label instead.
            Text(when {
                store.isDemo() && draft.assembled -> " Открыть образец этикетки"
                store.isDemo() -> " Завершить учебную сборку"
                draft.assembled -> " Стикер готов"
                else -> " Собрать в WB и получить стикер"
            })
        }
        // Shown whenever a saved file exists for the draft, independently of the assembled flag.
        store.shareSaved(draft)?.let {
            OutlinedButton(
                onClick = { share(it) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Поделиться готовой этикеткой") }
        }
        Text(
            if (store.isDemo()) "Только учебная поставка на устройстве. Запросы в WB не отправляются."
            else "После нажатия задание будет добавлено в выбранную поставку WB. Это изменит живой заказ.",
            color = Color(0xFFB65A00)
        )
    }
}
