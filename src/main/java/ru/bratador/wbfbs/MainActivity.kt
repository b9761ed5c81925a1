/*
 * Compose UI of the assembler. WbApp picks the welcome screen or the working content from
 * AppStore. WbContent keeps four pieces of screen state in MutableState objects: the opened
 * seller/order pair, the scan mode, the demo PNG preview and the scanned or typed query. It hands
 * these objects themselves to the top bar, the body and the scan handler, which read and write
 * them through small helper functions. Overlays are tried in order, PNG preview first and then the
 * scanner, and each returns early, so the Scaffold with the main or order screen is composed only
 * when neither is open. Scanned codes either search new orders or feed the open order's product or
 * KIZ check, and rendered label files are either previewed in demo mode or shared through a
 * FileProvider chooser.
 */
package ru.bratador.wbfbs

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.filled.Add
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.launch

/**
 * WbApp's default AppStore comes from viewModel(), which scopes it to this activity's ViewModel
 * store so it outlives configuration changes; the activity itself keeps no state.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is the App composable: the theme around WbApp.
        setContent(content = MainActivityContent.app)
    }
}

/**
 * Brand accent shared by the Compose screens and the drawn delete icon; SampleLabel also uses it,
 * converted with toArgb, when it draws the label bitmap.
 */
val WbPurple = Color(0xFFCB11AB)

// Root screen: picks between the welcome screen and the working content, with the demo banner on top.
@Composable
fun WbApp(store: AppStore = viewModel()) {
    // The whole screen is rebuilt when the demo mode or demo session changes.
    key(store.isDemo, store.demoSession) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The first argument tells the banner whether any completed drafts exist; the
            // callbacks call resetDemo() and connectionOpened().
            if (store.isDemo) DemoBanner(store.completed().isNotEmpty(), { store.resetDemo() }, { store.connectionOpened() })
            // weight(1f) gives the box all the height left under the banner, which is only
            // composed in demo mode.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (store.shouldShowWelcome) {
                    DemoWelcome("WB FBS Сборщик", store.canChangeMode, { store.startDemo() }, { store.connectionOpened() })
                    // The dialog is composed here as well as in WbContent because WbContent is not
                    // composed while the welcome screen shows; it stays up while showConnection is
                    // true, and onClose clears that flag.
                    if (store.showConnection) AddCabinetDialog(store) { store.showConnection = false }
                    // store.message needs its own dialog on this branch; both dismissing and OK
                    // clear it.
                    store.message?.let { message ->
                        AlertDialog(onDismissRequest = { store.message = null }, confirmButton = { TextButton(onClick = { store.message = null }) { Text("OK") } }, title = { Text("Сообщение") }, text = { Text(message) })
                    }
                } else {
                    WbContent(store)
                }
            }
        }
    }
}

@Composable
private fun WbContent(
  store: AppStore
) {
  // The state objects themselves are handed to the scan handler, the top bar and the body.
  val openedOrderState = remember { mutableStateOf<Pair<WbSeller, WbOrder>?>(null) }
  // null means no scanner is shown; otherwise the mode decides how handleScan treats the code once
  // an order is open.
  val scanModeState = remember { mutableStateOf<ScanMode?>(null) }
  // Set only by handleFile in demo mode, when a label file is ready.
  val demoPreviewState = remember { mutableStateOf<File?>(null) }
  // Shared by the search field and the scanner: a scan with no open order writes the normalized
  // code here, and that code then becomes the main screen's query.
  val scannedState = remember { mutableStateOf("") }
  // The delegated vars read and write the same remembered state objects, so lambdas remembered
  // only once still see current values.
  var openedOrder by openedOrderState
  var scanMode by scanModeState
  var demoPreview by demoPreviewState
  val context = LocalContext.current
  // Keyed on the seller count. Adding the first cabinet (0 to 1) triggers a refresh, but only
  // outside demo mode and only while no orders are loaded, so removing a cabinet while orders are
  // still listed does not reload.
  LaunchedEffect(store.sellers.size) {
    if (!store.isDemo && store.sellers.isNotEmpty() && store.orders.isEmpty()) store.refresh()
  }
  // Drives the BackHandler below: back is handled here while any of the three overlays is open.
  val overlayOpen = scanMode != null || openedOrder != null || demoPreview != null
  // Back closes the topmost overlay: PNG preview first, then the scanner, then the opened order.
  val backTarget = remember {
    {
      when {
        // Closing the preview also drops the opened order, so back from a demo label lands on the
        // main list rather than the order screen.
        demoPreview != null -> {
          demoPreview = null
          openedOrder = null
        }
        scanMode != null -> scanMode = null
        else -> openedOrder = null
      }
    }
  }
  // Disabled when no overlay is open, so back then goes to the next handler or to the activity's
  // default behaviour.
  BackHandler(enabled = overlayOpen, onBack = backTarget)
  // The preview overlay takes the whole screen: the early return skips the dialogs and the
  // Scaffold below for this composition.
  demoPreview?.let { png ->
    val closePreview = remember { { demoPreview = null; openedOrder = null } }
    // Keyed on context and file, so a new PNG gets a share lambda that points at it.
    val sharePreview = remember(context, png) { { shareFile(context, png) } }
    DemoPngPreview(file = png, onBack = closePreview, onShare = sharePreview)
    return
  }
  // The scanner overlay is checked only after the preview, and it also returns early.
  scanMode?.let { mode ->
    val onCode = remember(store, mode) { { code: String -> handleScan(scanModeState, store, mode, openedOrderState, scannedState, code) } }
    val closeScan = remember { { scanMode = null } }
    ScannerView(
      mode,
      onCode = onCode,
      onBack = closeScan,
    )
    return
  }
  if (store.showConnection) AddCabinetDialog(store) { store.showConnection = false }
  // A non-null licenseHelp is the seller the license dialog is about; the dialog stays until
  // licenseHelp is set back to null.
  store.licenseHelp?.let { sellerNeedingRenewal ->
    val renewalRequired = store.licenseNeedsRenewal(sellerNeedingRenewal)
    // Keyed on seller id, so a failed browser launch for one seller does not carry over to another
    // seller's dialog.
    var linkError by remember(sellerNeedingRenewal.id) { mutableStateOf(false) }
    // Outside taps and back are ignored while store.checkingLicense is true, and the OK button is
    // disabled in the same case.
    val closeLicenseDialog = remember(store) { { if (!store.checkingLicense) store.licenseHelp = null } }
    val recheckLicense = remember(store, sellerNeedingRenewal) { { store.recheckLicense(sellerNeedingRenewal) } }
    val confirmLicense = remember(store) { { store.licenseHelp = null } }
    AlertDialog(
      onDismissRequest = closeLicenseDialog,
      confirmButton = {
        Column(horizontalAlignment = Alignment.End) {
          // The payment button appears only when licenseNeedsRenewal holds for this seller.
          if (renewalRequired) {
            val openLicensePayment = {
              try {
                // If no app can handle ACTION_VIEW for the payment page, startActivity throws
                // ActivityNotFoundException and the dialog shows a manual hint instead.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wbfbs-pay.example/wb-fbs/#price")))
              } catch (_: ActivityNotFoundException) {
                linkError = true
              }
            }
            Button(onClick = openLicensePayment, enabled = !store.checkingLicense) { Text("Перейти к оплате") }
          }
          // Shown in both cases; its label switches while the check runs.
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
            // A blank INN gets a generic instruction; otherwise the stored INN is quoted.
            Text(
              if (sellerNeedingRenewal.inn.isBlank()) "На странице оплаты укажите ИНН владельца кабинета Wildberries."
              else "На странице оплаты укажите ИНН ${sellerNeedingRenewal.inn}.",
            )
            Text("После оплаты вернитесь сюда и нажмите «Проверить доступ». Кабинеты и черновики останутся в приложении.")
          } else if (store.licenseFeedback == null) {
            Text("Нажмите «Проверить доступ». Для проверки нужен интернет.")
          }
          store.licenseFeedback?.let { Text(it) }
          // Fallback text shown after the browser could not be opened.
          if (linkError) Text("Откройте wbfbs-pay.example/wb-fbs и перейдите к оплате.")
        }
      },
    )
  }
  // General message dialog for the working screen; both dismissing and OK clear store.message.
  store.message?.let { msg ->
    AlertDialog(
      onDismissRequest = { store.message = null },
      confirmButton = { TextButton(onClick = { store.message = null }) { Text("OK") } },
      title = { Text("WB FBS") },
      text = { Text(msg) },
    )
  }
  // The top bar and body receive the state objects, so they switch between the main and order
  // screens without going through AppStore.
  Scaffold(
    topBar = { wbTopBar(openedOrderState) },
  ) { padding -> wbBody(store, context, openedOrderState, scannedState, scanModeState, demoPreviewState, padding) }
}

/**
 * These read and set helpers only unwrap or assign MutableState.value, and each write recomposes
 * every reader of that state.
 */
private fun readPair(state: MutableState<Pair<WbSeller, WbOrder>?>) = state.value

private fun readMode(state: MutableState<ScanMode?>) = state.value

private fun readFile(state: MutableState<File?>) = state.value

private fun readRaw(state: MutableState<String>) = state.value

/**
 * Routes one scanned code. With no open order the code acts as a search: it is normalized, stored
 * as the query and matched. Exactly one match opens that order, several matches leave the filtered
 * list on screen, and none shows an error. With an open order, the scanner mode decides between a
 * product check and a DataMatrix check, and both receive the code as scanned, not normalized.
 */
private fun handleScan(
    scanModeState: MutableState<ScanMode?>,
    store: AppStore,
    mode: ScanMode,
    openedOrderState: MutableState<Pair<WbSeller, WbOrder>?>,
    scannedState: MutableState<String>,
    raw: String
) {
    // The scanner closes before any work, so it is gone even when the code is rejected.
    setMode(scanModeState, null)
    // Any exception from matching or from the store's scan checks ends up in store.showError
    // instead of propagating.
    runCatching {
        val pair = readPair(openedOrderState)
        when {
            pair == null -> {
                setRaw(scannedState, BarcodeMatcher.normalize(raw))
                // Matching uses the value just written, so the list on screen and this decision
                // agree.
                val matches = store.matches(readRaw(scannedState))
                when {
                    matches.size == 1 -> setPair(openedOrderState, matches.single())
                    matches.isEmpty() -> error("Среди новых заданий WB совпадений нет.")
                }
            }

            mode == ScanMode.PRODUCT -> store.scanProduct(raw, pair.first, pair.second)
            else -> store.scanDataMatrix(raw, pair.first, pair.second)
        }
    }.onFailure(store::showError)
}

private fun setPair(state: MutableState<Pair<WbSeller, WbOrder>?>, pair: Pair<WbSeller, WbOrder>?) {
    state.value = pair
}

private fun setMode(state: MutableState<ScanMode?>, mode: ScanMode?) {
    state.value = mode
}

private fun setFile(state: MutableState<File?>, file: File?) {
    state.value = file
}

private fun setRaw(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The title and back arrow depend only on whether an order is open; the arrow clears the pair,
 * which sends wbBody back to the main screen.
 */
@Composable
internal fun wbTopBar(state: MutableState<Pair<WbSeller, WbOrder>?>) {
    TopAppBar(
        title = {
            Text(
                text = if (readPair(state) == null) "WB FBS Сборщик" else "Сборка WB"
            )
        },
        navigationIcon = {
            if (readPair(state) != null) {
                IconButton(
                    onClick = { setPair(state, null) },
                    content = { Icon(Icons.Default.ArrowBack, "Назад") }
                )
            }
        })
}

/**
 * Shows the main screen while no order is open and the order screen otherwise; all navigation here
 * is done by writing the passed state objects.
 */
@Composable
internal fun wbBody(
    store: AppStore,
    context: Context,
    openedOrderState: MutableState<Pair<WbSeller, WbOrder>?>,
    scannedState: MutableState<String>,
    scanModeState: MutableState<ScanMode?>,
    demoPreviewState: MutableState<File?>,
    padding: PaddingValues
) {
    if (readPair(openedOrderState) == null) {
        // The search query is scannedState itself, so typing and scanning edit the same text; the
        // scan button on this screen opens the scanner in PRODUCT mode.
        MainScreen(
            store,
            readRaw(scannedState),
            { setRaw(scannedState, it) },
            { setMode(scanModeState, ScanMode.PRODUCT) },
            { store.connectionOpened() },
            { setPair(openedOrderState, it) },
            Modifier.padding(padding)
        )
    } else {
        // The pair is read again here; it is non-null because this branch was chosen on the same
        // value within the same composition.
        OrderScreen(
            store = store,
            pair = readPair(openedOrderState)!!,
            onModeChange = { setMode(scanModeState, it) },
            onFileReady = { handleFile(store, context, demoPreviewState, it) },
            modifier = Modifier.padding(padding)
        )
    }
}

/**
 * In demo mode the file goes to the preview overlay in WbContent; otherwise it goes straight to
 * the system share sheet.
 */
private fun handleFile(store: AppStore, context: Context, state: MutableState<File?>, file: File) {
    if (store.isDemo) {
        setFile(state, file)
    } else {
        shareFile(context, file)
    }
}

// Trash-can icon drawn from lines and a rectangle.
@Composable
private fun DeleteIcon() {
    // All coordinates are fractions of the 18 dp square. The lid line sits at 15% of the height
    // with two handle posts rising to 5%, and the body runs from 30% to 85% with two inner ribs.
    Canvas(modifier = Modifier.size(18.dp)) {
        val stroke = 2.dp.toPx()
        val w = size.width
        val h = size.height
        drawLine(SolidColor(WbPurple), Offset(w * 0.25f, h * 0.3f), Offset(w * 0.75f, h * 0.3f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.35f, h * 0.3f), Offset(w * 0.35f, h * 0.85f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.65f, h * 0.3f), Offset(w * 0.65f, h * 0.85f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.2f, h * 0.15f), Offset(w * 0.8f, h * 0.15f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.35f, h * 0.15f), Offset(w * 0.35f, h * 0.05f), stroke)
        drawLine(SolidColor(WbPurple), Offset(w * 0.65f, h * 0.15f), Offset(w * 0.65f, h * 0.05f), stroke)
        drawRect(
            color = WbPurple,
            topLeft = Offset(w * 0.25f, h * 0.3f),
            size = Size(w * 0.5f, h * 0.55f),
            style = Stroke(width = stroke)
        )
    }
}

/**
 * One cabinet card: name and INN, a delete button that removes the seller without confirmation,
 * the license line with an optional renewal button, this seller's last failure and the supply used
 * for assembly.
 */
@Composable
private fun SellerCard(store: AppStore, seller: WbSeller) {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    Text(seller.name, fontWeight = FontWeight.Bold)
                    if (seller.inn.isNotBlank()) Text("ИНН ${seller.inn}", color = Color.Gray)
                }
                IconButton(onClick = { store.remove(seller) }) {
                    DeleteIcon()
                }
            }
            Text(store.licenseText(seller), color = WbPurple, fontWeight = FontWeight.SemiBold)
            if (store.licenseNeedsRenewal(seller)) {
                // Disabled while store.busy is true, so the help dialog cannot be opened during
                // other store work.
                TextButton(onClick = { store.openLicenseHelp(seller) }, enabled = !store.busy) {
                    Text("Продлить лицензию")
                }
            }
            // failures is keyed by seller id; a seller with no entry gets no error line.
            store.failures[seller.id]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val sellerSupplies = store.supplies[seller.id].orEmpty()
            // Shows the selected supply id, or the first open supply's id when nothing is selected
            // for this seller.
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

/**
 * Only the list size is used, so any list type works; the prefix flips with the expanded flag.
 */
@Composable
private fun RowScope.OrdersToggleLabel(orders: List<*>, expanded: MutableState<Boolean>) {
    val prefix = if (expanded.value) "Свернуть" else "Показать"
    Text("$prefix · Заказы к сборке · ${orders.size}")
}

/**
 * The same scheme, applied to the completed drafts.
 */
@Composable
private fun RowScope.StickersToggleLabel(assemblies: List<*>, expanded: MutableState<Boolean>) {
    val prefix = if (expanded.value) "Свернуть" else "Показать"
    Text("$prefix · Готовые стикеры · ${assemblies.size}")
}

// Main screen: seller cabinets, order search with its results and the closed drafts kept on the phone.
@Composable
private fun MainScreen(
    store: AppStore,
    query: String,
    setQuery: (String) -> Unit,
    scan: () -> Unit,
    add: () -> Unit,
    open: (Pair<WbSeller, WbOrder>) -> Unit,
    modifier: Modifier = Modifier
) {
    // Captured for the share buttons in the completed-draft cards.
    val activityContext = LocalContext.current
    val isDemoMode = store.isDemo
    val sellers = store.sellers
    // Recomputed from the current query on every recomposition.
    val matches = store.matches(query)
    val completedDrafts = store.completed()
    // rememberSaveable resets the flag to its default whenever the demo mode, the query or the
    // match count changes, and keeps it across configuration changes otherwise. Example: typing
    // 1001 opens the list; after it is collapsed, typing one more digit reopens it, and so does
    // any change in the number of matches.
    val showMatchesState = rememberSaveable(store.isDemo, query, matches.size) {
        mutableStateOf(store.isDemo || query.isNotEmpty())
    }
    var showMatches by showMatchesState
    // The completed list returns to its default, open only in demo mode, each time the number of
    // completed drafts changes.
    val closedExpandedState = rememberSaveable(store.isDemo, completedDrafts.size) {
        mutableStateOf(store.isDemo)
    }
    var closedExpanded by closedExpandedState

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        if (!isDemoMode) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Демо-режим APK", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text("Интерфейс собран как основной рабочий экран. В демо всегда тестовые данные.")
                    Text("Можно попробовать поиск: 1001, WB1001 или 987654. Нажмите QR, чтобы открыть сканер.")
                }
            }
        }

        // Cabinet management, including refresh, is composed only outside demo mode.
        if (!isDemoMode) Text("Кабинеты", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        if (!isDemoMode) sellers.forEach { s -> SellerCard(store, s) }
        if (!isDemoMode) Button(onClick = add, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Add, null); Text(" Добавить кабинет WB") }
        // Refresh needs at least one seller and is blocked while store.busy is true.
        if (!isDemoMode) Button(onClick = { store.refresh() }, enabled = !store.busy && sellers.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Refresh, null); Text(if (store.busy) " Обновляем…" else " Обновить кабинеты") }

        Text("Найти задание", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = query,
            onValueChange = setQuery,
            modifier = Modifier.fillMaxWidth(),
            label = MainActivityContent.searchFieldLabel
        )
        OutlinedButton(scan, Modifier.fillMaxWidth()) { Icon(Icons.Default.QrCode, null); Text("Сканировать QR / штрихкод") }
        TextButton(
            onClick = { showMatches = !showMatches },
            modifier = Modifier.fillMaxWidth()
        ) {
            OrdersToggleLabel(matches, showMatchesState)
        }
        if (showMatches) {
            // Each card opens its seller/order pair, which switches wbBody to the order screen.
            matches.forEach { p ->
                Card(Modifier.fillMaxWidth().clickable { open(p) }) {
                    Column(Modifier.padding(16.dp)) {
                        Text("№ ${p.second.id}", fontWeight = FontWeight.Bold)
                        Text(p.first.name, color = WbPurple)
                        Text(p.second.title)
                        Text("Артикул: ${p.second.article} · nmID: ${p.second.nmId}", color = Color.Gray)
                        // The KIZ line appears only when WB accepts a KIZ; requiresKiz then
                        // chooses between the mandatory and the accepted wording.
                        if (p.second.acceptsKiz) Text(if (p.second.requiresKiz) "КИЗ обязателен" else "WB принимает КИЗ", color = WbPurple)
                    }
                }
            }
        }
        // The completed-drafts section is composed only when there are any drafts, with a toggle
        // and, when expanded, one card per draft.
        if (completedDrafts.isNotEmpty()) { TextButton({ closedExpanded = !closedExpanded }, Modifier.fillMaxWidth()) { StickersToggleLabel(completedDrafts, closedExpandedState) }; if (closedExpanded) completedDrafts.forEach { d -> Card(Modifier.fillMaxWidth()) { MainScreenCardContent(store, d, activityContext) } } }
        // The version name and code come from this module's generated BuildConfig.
        Text("Android · версия ${BuildConfig.VERSION_NAME} · сборка ${BuildConfig.VERSION_CODE}", color = Color.Gray)
    }
}

// Card content of the main screen: the order title, the seller name and,
// when a saved file exists, a share button.
@Composable
private fun ColumnScope.MainScreenCardContent(store: AppStore, draft: WbDraft, context: Context) {
    Row(
        Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            Text("Задание ${draft.orderId}", fontWeight = FontWeight.Bold)
            Text(store.sellerName(draft.sellerId), color = Color.Gray)
        }
        // shareSaved is queried on every recomposition, and a null result hides the share button.
        val file = store.shareSaved(draft)
        if (file != null) {
            IconButton(onClick = { shareFile(context, file) }) { Icon(Icons.Default.Share, contentDescription = null) }
        }
    }
}

@Composable
private fun OrderScreen(
    store: AppStore,
    pair: Pair<WbSeller, WbOrder>,
    onModeChange: (ScanMode) -> Unit,
    onFileReady: (File) -> Unit,
    modifier: Modifier = Modifier
) {
    // draft holds the scan progress for this seller and order and is fetched from the store on
    // each recomposition.
    val (seller, order) = pair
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
        // Demo-only shortcuts that stand in for the camera until the draft is assembled.
        if (store.isDemo && !draft.assembled) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Попробуйте без камеры", fontWeight = FontWeight.Bold)
                Button(
                    onClick = { store.demoBarcode(seller, order) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Симулировать сканирование товара") }
                // Passing true asks demoBarcode for the mismatching-barcode case that the button
                // names.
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
                    onClick = { onModeChange(ScanMode.PRODUCT) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Сканировать штрихкод товара") }
                // Turns green only after the product barcode has been accepted into the draft.
                Text(if (draft.productScanned) "✓ Товар считан" else "Товар ещё не считан",
                    color = if (draft.productScanned) Color(0xFF009A3E) else Color.Gray)
                if (order.acceptsKiz) {
                    OutlinedButton(
                        onClick = { onModeChange(ScanMode.DATA_MATRIX) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Сканировать КИЗ DataMatrix") }
                    // Priority order: a scanned KIZ wins, then WB requiring one, then the optional
                    // hint.
                    Text(
                        when {
                            draft.dataMatrix != null -> "✓ КИЗ считан"
                            order.requiresKiz -> "WB требует КИЗ"
                            else -> "WB принимает КИЗ — рекомендуем считать"
                        },
                        color = if (draft.dataMatrix != null) Color(0xFF009A3E) else WbPurple
                    )
                } else Text("По данным WB КИЗ для задания не предусмотрен", color = Color.Gray)
                // Rendering errors go to store.showError; a rendered file is previewed or shared
                // through onFileReady.
                TextButton(
                    onClick = { runCatching { store.renderWorkLabel(order, seller.name) }.onSuccess(onFileReady).onFailure(store::showError) }
                ) { Text("Открыть наклейку раскладчика и распечатать") }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Поставка WB", fontWeight = FontWeight.Bold)
                val supplies = store.supplies[seller.id].orEmpty()
                if (supplies.isEmpty()) Text("При сборке будет создана новая поставка.", color = Color.Gray)
                // One button per open supply; tapping it selects that supply for this seller, and
                // the selected one gets a check mark.
                supplies.forEach { supply ->
                    OutlinedButton(
                        onClick = { store.chooseSupply(seller, supply.id) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // A blank supply name falls back to the supply id.
                        Text((if (store.selectedSupply[seller.id] == supply.id) "✓ " else "") + supply.name.ifBlank { supply.id })
                    }
                }
                TextButton(
                    onClick = { store.createSupply(seller) }
                ) { Text("Создать новую поставку") }
            }
        }
        draft.phase?.let { Text(it, color = WbPurple, fontWeight = FontWeight.Bold) }
        draft.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Demo mode skips the scan checks; otherwise the product and, where WB accepts it, the KIZ must be scanned
        val canAssemble = store.workingId == null &&
                (store.isDemo || draft.productScanned && (!order.acceptsKiz || draft.dataMatrix != null))
        // Example of canAssemble: outside demo mode, for an order that accepts a KIZ where the
        // product is scanned but no DataMatrix yet, the button stays disabled. It is also disabled
        // for every order while store.workingId is non-null.
        Button(
            onClick = { store.assemble(seller, order, onFileReady) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = canAssemble
        ) {
            Icon(if (draft.assembled) Icons.Default.CheckCircle else Icons.Default.Print, null)
            // The demo cases are checked first, so demo mode never shows the live assembly text.
            Text(when {
                store.isDemo && draft.assembled -> " Открыть образец этикетки"
                store.isDemo -> " Завершить учебную сборку"
                draft.assembled -> " Стикер готов"
                else -> " Собрать в WB и получить стикер"
            })
        }
        // Once a label file is saved for the draft, it can be shared again without assembling
        // again.
        store.shareSaved(draft)?.let {
            OutlinedButton(
                onClick = { onFileReady(it) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Поделиться готовой этикеткой") }
        }
        // Failures from clearing go straight into store.message rather than through showError.
        OutlinedButton(
            onClick = { runCatching { store.clear(seller, order) }.onFailure { store.message = it.message } },
            enabled = !store.busy,
            modifier = Modifier.fillMaxWidth(),
            content = MainActivityContent.clearDraftLabel
        )
        // Warns that outside demo mode, assembling changes the live order in WB.
        Text(
            if (store.isDemo) "Только учебная поставка на устройстве. Запросы в WB не отправляются."
            else "После нажатия задание будет добавлено в выбранную поставку WB. Это изменит живой заказ.",
            color = Color(0xFFB65A00)
        )
    }
}

/**
 * Collects an API token and passes it to store.add together with onClose.
 */
@Composable
private fun AddCabinetDialog(store: AppStore, onClose: () -> Unit) {
    // This uses plain remember, so the typed token is dropped whenever the dialog leaves the
    // composition.
    var token by remember { mutableStateOf("") }
    // Adding needs a non-blank token and an idle store; the token field is masked with
    // PasswordVisualTransformation.
    AlertDialog(onDismissRequest = onClose, confirmButton = { Button(enabled = token.isNotBlank() && !store.busy, onClick = { store.add(token, onClose) }) { Text("Добавить") } }, dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } }, title = { Text("Новый кабинет") }, text = {
        Column { Text("Нужен API-токен с категорией «Маркетплейс»."); Spacer(Modifier.height(8.dp)); OutlinedTextField(token, { token = it }, modifier = Modifier.fillMaxWidth(), label = { Text("API-токен") }, visualTransformation = PasswordVisualTransformation()) }
    })
}

private fun shareFile(context: Context, file: File) {
    // The authority must equal that of a FileProvider declared for this app, and the file must lie
    // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // Read permission on the content URI is granted to the receiving app, and the MIME type is
    // image/png for every file passed here.
    val intent = Intent(Intent.ACTION_SEND).apply { type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    context.startActivity(Intent.createChooser(intent, "Распечатать через приложение"))
}
