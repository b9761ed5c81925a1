package ru.bratador.wbfbs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
private fun WbContent(
  store: AppStore
) {
  var openedOrder by remember { mutableStateOf<Pair<WbSeller, WbOrder>?>(null) }
  var scanMode by remember { mutableStateOf<ScanMode?>(null) }
  var demoPreview by remember { mutableStateOf<File?>(null) }
  var scanned by remember { mutableStateOf("") }
  val context = LocalContext.current
  // Keyed on the cabinet count, so adding or removing a cabinet reruns this check. Orders are
  // loaded only outside demo mode, and only when there is a cabinet and no orders yet, so existing
  // orders are not fetched again.
  LaunchedEffect(store.sellers.size) {
    if (!store.isDemo && store.sellers.isNotEmpty() && store.orders.isEmpty()) store.refresh()
  }
  val overlayOpen = scanMode != null || openedOrder != null || demoPreview != null
  // Back closes the topmost overlay: PNG preview first, then the scanner, then the opened order.
  val backTarget = remember {
    {
      when {
        // Closing the preview also clears the opened order, so Back returns to the list rather
        // than to the order.
        demoPreview != null -> {
          demoPreview = null
          openedOrder = null
        }
        scanMode != null -> scanMode = null
        else -> openedOrder = null
      }
    }
  }
  // Disabled when no overlay is open, so Back then falls through to the system's default handling.
  BackHandler(enabled = overlayOpen, onBack = backTarget)
  demoPreview?.let { png ->
    val closePreview = remember { { demoPreview = null; openedOrder = null } }
    val sharePreview = remember(context, png) { { shareFile(context, png) } }
    DemoPngPreview(file = png, onBack = closePreview, onShare = sharePreview)
    // The preview takes the whole screen: returning here skips the dialogs and the Scaffold below.
    return
  }
  scanMode?.let { mode ->
    val onCode = remember(store, mode) { { code: String -> onScanResult(code, store, mode, openedOrder, scanned, { scanMode = it }) } }
    val closeScan = remember { { scanMode = null } }
    ScannerView(
      mode,
      onCode = onCode,
      onBack = closeScan,
    )
    // The scanner is full-screen as well, so nothing below is composed while it is open.
    return
  }
  if (store.showConnection) AddCabinetDialog(store) { store.showConnection = false }
  store.licenseHelp?.let { sellerNeedingRenewal ->
    val renewalRequired = store.licenseNeedsRenewal(sellerNeedingRenewal)
    // Keyed by seller id, so the link error resets when the dialog switches to another seller.
    var linkError by remember(sellerNeedingRenewal.id) { mutableStateOf(false) }
    // Dismissal is ignored while a check is running, so the dialog stays open until the result
    // arrives.
    val closeLicenseDialog = remember(store) { { if (!store.checkingLicense) store.licenseHelp = null } }
    val recheckLicense = remember(store, sellerNeedingRenewal) { { store.recheckLicense(sellerNeedingRenewal) } }
    val confirmLicense = remember(store) { { store.licenseHelp = null } }
    AlertDialog(
      onDismissRequest = closeLicenseDialog,
      confirmButton = {
        Column(horizontalAlignment = Alignment.End) {
          if (renewalRequired) {
            val openLicensePayment = {
              try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wbfbs-pay.example/wb-fbs/#price")))
              } catch (_: ActivityNotFoundException) {
                // With no app to open the link, the hint at the bottom of the dialog shows the
                // address to type by hand.
                linkError = true
              }
            }
            Button(onClick = openLicensePayment, enabled = !store.checkingLicense) { Text("Перейти к оплате") }
          }
          TextButton(onClick = recheckLicense, enabled = !store.checkingLicense) {
            Text(if (store.checkingLicense) "Проверяем…" else "Проверить доступ")
          }
        }
      },
      dismissButton = { TextButton(onClick = confirmLicense, enabled = !store.checkingLicense) { Text("ОК") } },
      title = { Text(if (renewalRequired) "Срок доступа закончился" else "Проверка доступа") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(sellerNeedingRenewal.name, fontWeight = FontWeight.SemiBold)
          if (renewalRequired) {
            Text(
              if (sellerNeedingRenewal.inn.isBlank()) "На странице оплаты укажите ИНН владельца кабинета Wildberries."
              else "На странице оплаты укажите ИНН ${sellerNeedingRenewal.inn}.",
            )
            Text("После оплаты вернитесь сюда и нажмите «Проверить доступ». Кабинеты и черновики останутся в приложении.")
          } else if (store.licenseFeedback == null) {
            Text("Нажмите «Проверить доступ». Для проверки нужен интернет.")
          }
          store.licenseFeedback?.let { Text(it) }
          if (linkError) Text("Откройте wbfbs-pay.example/wb-fbs и перейдите к оплате.")
        }
      },
    )
  }
  store.message?.let { msg ->
    AlertDialog(
      onDismissRequest = { store.message = null },
      confirmButton = { TextButton(onClick = { store.message = null }) { Text("OK") } },
      title = { Text("WB FBS") },
      text = { Text(msg) },
    )
  }
  Scaffold(
    topBar = { wbContentTopBar(openedOrder) },
  ) { padding -> wbContentBody(store, context, openedOrder, scanned, { scanMode = it }, { demoPreview = it }, padding) }
}
