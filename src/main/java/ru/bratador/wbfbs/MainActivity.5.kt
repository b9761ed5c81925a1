package ru.bratador.wbfbs

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RemoveShoppingCart
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import java.io.File

@Composable
private fun OrderScreen(
    store: AppStore,
    pair: Pair<WbSeller, WbOrder>,
    onScanMode: (ScanMode) -> Unit,
    onFile: (File) -> Unit,
    modifier: Modifier = Modifier
) {
    // The pair always holds the seller first and the order second.
    val (seller, order) = pair
    val context = LocalContext.current
    var shared by remember { mutableStateOf<File?>(null) }
    val scope = rememberCoroutineScope()
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Header(title = seller.name, subtitle = order.address?.fullAddress ?: "Адрес не указан") {
            // Closes the current order first, then reopens the same seller in a coroutine, because
            // store.seller suspends.
            TextButton(onClick = { store.close(); scope.launch { store.seller(seller) } }) { Icon(Icons.Default.ArrowBack, null) }
            IconButton(enabled = !store.busy, onClick = { store.refresh(seller, order) }) { Icon(Icons.Default.Refresh, null) }
        }
        // A printed order shows its label card. An unprinted order with an id shows the hint. With
        // no id, neither card is shown.
        if (order.isPrinted) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Column(Modifier.padding(14.dp)) {
                    Text("Заказ приписан к коробу!", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        LabelFile(order, order.labelFile, Modifier.weight(1f)) { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                        // Sharing needs a label file and no running operation. A failed loadLabel
                        // is shown through store.message, so the click never throws.
                        FilledIconButton(enabled = order.labelFile != null && !store.busy, modifier = Modifier.size(52.dp), onClick = {
                            scope.launch { runCatching { store.loadLabel(order) }.map { it.png }.onSuccess { shareFile(context, it) }.onFailure { store.message = it.message } }
                        }) { Icon(Icons.Default.Share, "Поделиться ШК") }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        } else if (order.id != null) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Info, null); Spacer(Modifier.width(10.dp)); Text("Не приписан. Нужно выбрать поставку и нажать «Добавить к поставке».")
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        Header(title = "Поставки на оформление")
        // The progress bar wins over the empty message while supplies are still loading.
        if (store.loadingSupplies) LinearProgressIndicator(Modifier.fillMaxWidth())
        else if (store.supplies.isEmpty()) Text("Доступных поставок на оформление нет", modifier = Modifier.padding(vertical = 8.dp))
        else store.supplies.forEach { supply ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { store.chooseSupply(seller, supply.id) }, shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = if (store.selectedSupplyId == supply.id) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (store.selectedSupplyId == supply.id) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, null)
                    Spacer(Modifier.width(10.dp))
                    // Missing number, date or seller supply id fall back to placeholder text, and
                    // the last one to the supply id.
                    Column(Modifier.weight(1f)) { Text(supply.number ?: "Без номера", fontWeight = FontWeight.SemiBold); Text("${supply.date ?: "Без даты"} · ${supply.sellerSupplyId ?: "ID: ${supply.id}"}", style = MaterialTheme.typography.bodySmall) }
                    // The string passed here is the sticker format; png, pdf and zplv each have
                    // their own button.
                    IconButton(enabled = !store.busy, onClick = { store.loadSticker(supply, "png") }) { Icon(Icons.Default.Image, "Стикер поставки png") }
                    IconButton(enabled = !store.busy, onClick = { store.loadSticker(supply, "pdf") }) { Icon(Icons.Default.PictureAsPdf, "Стикер поставки pdf") }
                    IconButton(enabled = !store.busy, onClick = { store.loadSticker(supply, "zplv") }) { Icon(Icons.Default.Inventory2, "Стикер поставки zplv") }
                }
            }
        }
        if (store.history.isNotEmpty()) {
            Header(title = "История", subtitle = "Последние действия")
            // Only the first ten history entries are checked, and those without orderUid are
            // skipped, so fewer than ten may appear. Generate and share do nothing here.
            store.history.take(10).forEach { item -> if (item.orderUid != null) LabelFile(item, null, onGenerate = {}, onShare = {}) }
        }
        Spacer(Modifier.height(12.dp))
        // Adding by QR needs a selected supply, because the scan result is attached to it.
        Button(onClick = { onScanMode(ScanMode.ADD_SUPPLY) }, enabled = store.selectedSupplyId != null && !store.busy, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.QrCode, null); Spacer(Modifier.width(8.dp)); Text("Добавить к поставке по QR") }
        OutlinedButton(onClick = {
            scope.launch {
                // If prepareLabel returns false, the assignment is skipped and shared keeps its
                // old value. If loading or distributing throws, the error goes to store.message
                // and shared becomes null.
                if (store.prepareLabel(seller, order)) shared = runCatching {
                    val source = store.loadLabel(order)
                    distributeLabel(context, source)
                    source
                }.getOrElse {
                    store.message = it.message
                    null
                }?.png
            }
        }, enabled = !store.busy, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Print, null); Spacer(Modifier.width(8.dp)); Text("Скачать ШК [origin]") }
        // Only offline mode disables this button; busy does not.
        OutlinedButton(onClick = { store.scanProduct() }, enabled = !store.offlineMode, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.CameraAlt, null); Spacer(Modifier.width(8.dp)); Text("Искать товар") }
        // Errors from clear are shown as a message instead of propagating out of the click
        // handler.
        OutlinedButton(onClick = { runCatching { store.clear(seller, order) }.onFailure { store.message = it.message } }, enabled = order.id != null && !store.busy, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.RemoveShoppingCart, null); Spacer(Modifier.width(8.dp)); Text("Убрать из короба") }
    }
}

@Composable
private fun AddCabinetDialog(store: AppStore, onClose: () -> Unit) {
    // The token lives only in this dialog's state and is lost when the dialog leaves composition.
    var token by remember { mutableStateOf("") }
    // Confirm stays disabled for a blank token. onClose is handed to store.add, so the store
    // decides when the dialog closes.
    AlertDialog(onDismissRequest = onClose, confirmButton = { Button(enabled = token.isNotBlank() && !store.busy, onClick = { store.add(token, onClose) }) { Text("Добавить") } }, dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } }, title = { Text("Новый кабинет") }, text = {
        Column { Text("Нужен API-токен с категорией «Маркетплейс»."); Spacer(Modifier.height(8.dp)); OutlinedTextField(token, { token = it }, modifier = Modifier.fillMaxWidth(), label = { Text("API-токен") }, visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation()) }
    })
}

private fun shareFile(context: android.content.Context, file: File) {
    // The authority must match a FileProvider declared as the package name plus ".files".
    // getUriForFile throws IllegalArgumentException if the file is outside the paths that provider
    // exposes.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // The read grant lets the chosen app open the content URI without storage permission. The type
    // is always image/png, whatever the file holds.
    val intent = Intent(Intent.ACTION_SEND).apply { type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    context.startActivity(Intent.createChooser(intent, "Распечатать через приложение"))
}
