package ru.bratador.wbfbs

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.io.File

// This file is one section of the MainActivityKt top-level declarations. It holds the
// state readers and writers for the WB screen, the scan and file handlers, and the
// composables for the top bar and the body. Members declared in other sections that
// this code uses:
//   private fun OrderScreen(store: AppStore, pair: Pair<WbSeller, WbOrder>, onModeChange: (ScanMode) -> Unit, onFileReady: (File) -> Unit, modifier: Modifier)
//   private fun shareFile(context: Context, file: File)
//   setPair(state: MutableState<Pair<WbSeller, WbOrder>?>, pair: Pair<WbSeller, WbOrder>?)
//   setMode(state: MutableState<ScanMode?>, mode: ScanMode?)
//   setFile(state: MutableState<File?>, file: File?)
//   setRaw(state: MutableState<String>, value: String)
//   MainScreen (by name only)
private fun readPair(state: MutableState<Pair<WbSeller, WbOrder>?>) = state.value

private fun readMode(state: MutableState<ScanMode?>) = state.value

private fun readFile(state: MutableState<File?>) = state.value

private fun readRaw(state: MutableState<String>) = state.value

private fun handleScan(
    state: MutableState<ScanMode?>,
    store: AppStore,
    mode: ScanMode,
    state1: MutableState<Pair<WbSeller, WbOrder>?>,
    state2: MutableState<String>,
    raw: String
) {
    // Scan mode is cleared before the scan is processed, so it is reset even when processing
    // throws.
    setMode(state, null)
    // Any exception, including the error() below, goes to store.showError instead of leaving this
    // handler.
    runCatching {
        val pair = readPair(state1)
        when {
            // With no order open, a scan acts as a search over WB orders, not as an item scan.
            pair == null -> {
                setRaw(state2, BarcodeMatcher.normalize(raw))
                val matches = store.matches(readRaw(state2))
                when {
                    // With several matches no order is opened, and the normalized code stays in
                    // the search text.
                    matches.size == 1 -> setPair(state1, matches.single())
                    matches.isEmpty() -> error("Среди новых заданий WB совпадений нет.")
                }
            }

            // Here the raw string is passed without normalizing, and every mode other than PRODUCT
            // is treated as a DataMatrix scan.
            mode == ScanMode.PRODUCT -> store.scanProduct(raw, pair.first, pair.second)
            else -> store.scanDataMatrix(raw, pair.first, pair.second)
        }
    }.onFailure(store::showError)
}

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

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
                // The back button only shows while an order is open; clearing the pair returns to
                // the main screen.
                IconButton(
                    onClick = { setPair(state, null) },
                    content = { Icon(Icons.Default.ArrowBack, "Назад") }
                )
            }
        })
}

@Composable
internal fun wbBody(
    store: AppStore,
    context: Context,
    state: MutableState<Pair<WbSeller, WbOrder>?>,
    state1: MutableState<String>,
    state2: MutableState<ScanMode?>,
    state3: MutableState<File?>,
    padding: PaddingValues
) {
    if (readPair(state) == null) {
        MainScreen(
            store,
            readRaw(state1),
            { setRaw(state1, it) },
            { setMode(state2, ScanMode.PRODUCT) },
            { store.connectionOpened() },
            { setPair(state, it) },
            Modifier.padding(padding)
        )
    } else {
        // The pair is non-null here because of the check above.
        OrderScreen(
            store = store,
            pair = readPair(state)!!,
            onModeChange = { setMode(state2, it) },
            onFileReady = { handleFile(store, context, state3, it) },
            modifier = Modifier.padding(padding)
        )
    }
}

private fun handleFile(store: AppStore, context: Context, state: MutableState<File?>, file: File) {
    // In demo mode the file is kept in state rather than shared.
    if (store.isDemo) {
        setFile(state, file)
    } else {
        shareFile(context, file)
    }
}
