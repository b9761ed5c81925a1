package ru.bratador.wbfbs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

val WbPurple = Color(0xFFCB11AB)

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
    val activityContext = LocalContext.current
    val isDemoMode = store.isDemo()
    val sellers = store.sellers
    // This is recomputed on every recomposition and not remembered, so the list always follows the
    // current query and store.
    val matches = store.matches(query)
    val completedDrafts = store.completed()
    // The keys reset this toggle whenever the demo flag, the query or the match count changes, so
    // each edit of the query shows the results again if the query is non-empty. A manual hide
    // lasts only until one of these changes.
    var showMatches by rememberSaveable(store.isDemo(), query, matches.size) {
        mutableStateOf(store.isDemo() || query.isNotEmpty())
    }
    // The list of closed drafts collapses again, except in demo, whenever the number of drafts
    // changes. It starts expanded only in demo.
    var closedExpanded by rememberSaveable(store.isDemo(), completedDrafts.size) {
        mutableStateOf(store.isDemo())
    }

    // With verticalScroll, every seller, match and draft is composed at once, not lazily, so long
    // lists cost in full on every recomposition.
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

        if (!isDemoMode) Text("Кабинеты", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // Any status other than Connected shows as "needs check" in orange.
        if (!isDemoMode) sellers.forEach { s -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text("${s.name} · ${s.id}", fontWeight = FontWeight.Bold); Text(if (s.status == SellerStatus.Connected) "Подключён" else "Требуется проверка", color = if (s.status == SellerStatus.Connected) WbPurple else Color(0xFFB75A00)) } } }
        if (!isDemoMode) Button(onClick = add, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Add, null); Text(" Добавить кабинет WB") }
        // The button is enabled only when no refresh is running and at least one cabinet exists.
        if (!isDemoMode) Button(onClick = { store.refresh() }, enabled = !store.busy && sellers.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Refresh, null); Text(if (store.busy) " Обновляем…" else " Обновить кабинеты") }

        Text("Найти задание", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = query,
            onValueChange = setQuery,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("5-значный № или WB-number") }
        )
        OutlinedButton(scan, Modifier.fillMaxWidth()) { Icon(Icons.Default.QrCode, null); Text("Сканировать QR / штрихкод") }
        TextButton(
            onClick = { showMatches = !showMatches },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                if (showMatches) "Скрыть найденные: ${matches.size}"
                else "Показать найденные: ${matches.size}",
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        if (showMatches) {
            // In each pair, first is the seller and second is the order. Tapping a card passes the
            // whole pair.
            matches.forEach { p ->
                Card(Modifier.fillMaxWidth().clickable { open(p) }) {
                    Column(Modifier.padding(16.dp)) {
                        Text("№ ${p.second.id}", fontWeight = FontWeight.Bold)
                        Text(p.first.name, color = WbPurple)
                        Text(p.second.title)
                        Text("Артикул: ${p.second.article} · nmID: ${p.second.nmId}", color = Color.Gray)
                        // requiresKiz is read only when acceptsKiz is true. Otherwise no KIZ line
                        // is shown.
                        if (p.second.acceptsKiz) Text(if (p.second.requiresKiz) "КИЗ обязателен" else "WB принимает КИЗ", color = WbPurple)
                    }
                }
            }
        }
        // The button is keyed by draft id, not by order number.
        if (completedDrafts.isNotEmpty()) { TextButton({ closedExpanded = !closedExpanded }, Modifier.fillMaxWidth()) { Text("${completedDrafts.size} закрытых остаётся на телефоне") }; if (closedExpanded) completedDrafts.forEach { d -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text("Заказ № ${d.orderNumber}", fontWeight = FontWeight.Bold); Text("Локальный draft · 3 дня после закрытия"); Button({ store.openSupply(d.id) }, Modifier.fillMaxWidth()) { Text("Создать поставку в кабинете") } } } } }
        Text("Android · версия 0.3.2 · сборка 6", color = Color.Gray)
    }
}
