/*
 * Keeps the seller, order, supply, draft and license state for the screens, and switches between a
 * live mode and a demo mode that use separate preference stores. At startup it reads the stored
 * mode, loads that mode's sellers, drafts and selected supplies, and shows cached licenses before
 * re-checking them in the background. An assembly builds up one draft: scanProduct, then
 * scanDataMatrix when the order accepts one, then assemble, which writes the result back through
 * publish. publish and the other mutators call persist, which serialises memory into whichever
 * store isDemo points at. busy and workingId mark operations that are still running; mode changes
 * wait until both are clear, because switching wipes memory and changes the target store.
 */
package ru.bratador.wbfbs

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * All collections are Compose snapshot state, so screens recompose when they change. Background
 * work runs in viewModelScope and ends when the ViewModel is cleared.
 */
class AppStore(application: Application) : AndroidViewModel(application) {
    internal val application: Application get() = getApplication()
    private val livePrefs = application.getSharedPreferences("wb_fbs_v1", Context.MODE_PRIVATE)
    internal val tokens = SecureTokenStore(application)
    internal val licenseClient = LicenseClient(application, "wb_fbs")
    private val modePrefs =
        application.getSharedPreferences("fbs_mode_v1", Context.MODE_PRIVATE)
    private val demoPrefs =
        application.getSharedPreferences("fbs_demo_v1", Context.MODE_PRIVATE)
    internal val usage = UsageCounters(application)
    val sellers = mutableStateListOf<WbSeller>()
    /**
     * Orders, supplies, selected supply and failures are keyed by seller id. Drafts are keyed by
     * key(), so seller "abc" with order 42 maps to "abc|42".
     */
    val orders = mutableStateMapOf<String, List<WbOrder>>()
    val supplies = mutableStateMapOf<String, List<WbSupply>>()
    val selectedSupply = mutableStateMapOf<String, String>()
    val failures = mutableStateMapOf<String, String>()
    val drafts = mutableStateMapOf<String, WbDraft>()
    val licenses = mutableStateMapOf<String, LicenseState>()
    /**
     * Read from modePrefs at construction, so the mode survives a restart. Only startDemo and
     * leaveDemo change it, and each writes the new value back.
     */
    var isDemo by mutableStateOf(modePrefs.getBoolean("demo", false))
        private set
    /**
     * Incremented on every resetDemo, so observers can tell that a fresh demo round has begun.
     */
    var demoSession by mutableStateOf(0)
        private set
    /**
     * Holds "supply:<sellerId>" while createSupply runs, or the draft key while assemble runs. A
     * non-null value blocks a second such operation and any mode change.
     */
    var workingId: String? by mutableStateOf(null)
        private set
    /**
     * Re-evaluated on each access. isDemo must therefore be set before loadStored or persist runs,
     * which is the order startDemo and leaveDemo follow.
     */
    private val prefs: SharedPreferences
        get() = if (isDemo) demoPrefs else livePrefs
    var busy by mutableStateOf(false)
        internal set

    var message: String? by mutableStateOf(null)
    var showConnection by mutableStateOf(false)
    var licenseHelp: WbSeller? by mutableStateOf(null)
    var checkingLicense by mutableStateOf(false)
        private set
    var licenseFeedback: String? by mutableStateOf(null)
        private set

    /**
     * The gate is set before loading, so it already matches the stored mode when the first data is
     * read.
     */
    init {
        DemoNetworkGate.setActive(isDemo)
        usage.opened()
        if (isDemo) loadDemo() else loadLive()
    }

    /**
     * In demo mode the list holds the demo seller, so this flag is only true for a live store with
     * no sellers.
     */
    val shouldShowWelcome: Boolean get() = !isDemo && sellers.isEmpty()

    val canChangeMode: Boolean get() = !busy && workingId == null

    fun connectionOpened() {
        if (!canChangeMode) return
        if (isDemo) leaveDemo()
        usage.record(UsageEvent.CONNECT_OPEN)
        showConnection = true
    }

    fun startDemo() {
        // When demo is already active, sellers contains the demo seller, so a second call returns
        // at once.
        if (!canChangeMode || sellers.isNotEmpty()) return
        isDemo = true
        DemoNetworkGate.setActive(true)
        // apply() writes the flag asynchronously. memory is then cleared and demo data loaded from
        // demoPrefs, because prefs now resolves to that store.
        modePrefs.edit().putBoolean("demo", true).apply()
        showConnection = false
        message = null
        clearMemory()
        loadDemo()
        usage.record(UsageEvent.DEMO_OPEN)
    }

    fun resetDemo() {
        if (!isDemo || !canChangeMode) return
        // The store is wiped before reloading, so loadDemo finds no assembled drafts and restores
        // the full order list.
        demoPrefs.edit().clear().apply()
        clearMemory()
        loadDemo()
        message = null
        demoSession += 1
    }

    private fun leaveDemo() {
        // Throws IllegalStateException if an operation is running. connectionOpened, the only
        // caller, returns early in that case.
        check(canChangeMode)
        clearMemory()
        isDemo = false
        DemoNetworkGate.setActive(false)
        modePrefs.edit().putBoolean("demo", false).apply()
        message = null
        loadLive()
    }

    private fun clearMemory() {
        sellers.clear()
        orders.clear()
        supplies.clear()
        selectedSupply.clear()
        failures.clear()
        drafts.clear()
        licenses.clear()
    }

    private fun loadLive() {
        loadStored()
        // Cached license states are shown at once. refreshLicenses then replaces them as network
        // results arrive.
        sellers.forEach { seller ->
            licenseClient.cached(seller.id, seller.inn)?.let { licenses[seller.id] = it }
        }
        refreshLicenses()
    }

    private fun refreshLicenses() {
        // Iterates over a snapshot so changes to sellers do not affect the loop. Each seller gets
        // its own coroutine. A failed check is dropped and the previous state stays in licenses.
        sellers.toList().forEach { seller ->
            viewModelScope.launch {
                runCatching { withContext(Dispatchers.IO) { recheckLicenseState(seller) } }
                    .onSuccess { licenses[seller.id] = it }
            }
        }
    }

    private fun loadDemo() {
        // loadStored fills sellers from demoPrefs, but they are replaced by the single demo
        // seller. Orders whose stored draft is assembled are hidden: if "demo-wb-local|100001" is
        // assembled, order 100001 is not listed.
        loadStored()
        sellers.clear()
        sellers += DemoData.seller
        orders["demo-wb-local"] = DemoData.orders().filterNot { order ->
            drafts[key("demo-wb-local", order.id)]?.assembled == true
        }
        // Supplies are not persisted, so only the selected supply is rebuilt, as a one-item list.
        selectedSupply["demo-wb-local"]?.let { id ->
            supplies["demo-wb-local"] = listOf(
                WbSupply(id, "Учебная поставка", false, null)
            )
        }
    }

    fun demoBarcode(seller: WbSeller, order: WbOrder, wrong: Boolean = false) {
        runCatching {
            DemoData.requireOrder(seller, order)
            // With wrong set, the barcode of the other demo order is used: 100001 becomes 100002,
            // and any other id becomes 100001. The code then belongs to a different order than the
            // one being scanned.
            val actual = if (wrong) if (order.id == 100001L) 100002L else 100001L else order.id
            scanProduct(DemoData.barcode(actual), seller, order)
        }.onFailure { message = it.message }
    }

    fun demoMark(seller: WbSeller, order: WbOrder) {
        runCatching {
            DemoData.requireOrder(seller, order)
            scanDataMatrix(DemoData.mark(order.id), seller, order)
        }.onFailure { message = it.message }
    }

    private fun demoAssemble(
        seller: WbSeller,
        order: WbOrder,
        onReady: (File) -> Unit
    ) {
        runCatching {
            DemoData.requireOrder(seller, order)
            val draft = draft(seller.id, order.id)
            // A failed check throws IllegalStateException with the given text. runCatching catches
            // it and the text becomes message.
            check(draft.productScanned) {
                "Сначала подставьте учебный штрихкод товара."
            }
            check(!order.acceptsKiz || draft.dataMatrix != null) {
                "Не хватает учебного КИЗ. Подставьте его перед завершением."
            }
            val file = SampleLabel.png(getApplication(), "DEMO-WB-${order.id}")
            // Counted only on the first completion. A repeated completion of the same order
            // re-publishes without recording it again.
            if (!draft.assembled) usage.record(UsageEvent.DEMO_COMPLETE)
            draft.assembled = true
            draft.labelPath = file.absolutePath
            // Falls back to a fixed demo supply and makes it the selection, so the next completion
            // reuses it; it is listed first unless already listed.
            draft.supplyId = selectedSupply[seller.id] ?: "DEMO-SUPPLY-1"
            selectedSupply[seller.id] = draft.supplyId!!
            if (supplies[seller.id].orEmpty().none { it.id == draft.supplyId }) supplies[seller.id] = listOf(
                WbSupply(draft.supplyId!!, "Учебная поставка", false, null)
            ) + supplies[seller.id].orEmpty()
            draft.phase = "Учебная сборка завершена · образец готов"
            publish(draft)
            // The completed order leaves the list, just as loadDemo hides it after a restart.
            orders[seller.id] = orders[seller.id].orEmpty().filterNot { it.id == order.id }
            file
        }.onSuccess(onReady).onFailure { message = it.message }
    }

    fun licenseText(seller: WbSeller): String = if (isDemo) {
        "Учебный кабинет · без пробного периода"
    } else {
        licenses[seller.id]?.text() ?: "Проверяем доступ…"
    }

    /**
     * Returns false while no license state is known, because null == false is false. Only a known
     * state that forbids new assemblies returns true.
     */
    fun licenseNeedsRenewal(seller: WbSeller): Boolean {
        return !isDemo && licenses[seller.id]?.permitsNewAssembly() == false
    }

    fun openLicenseHelp(seller: WbSeller) {
        licenseFeedback = null
        licenseHelp = seller
    }

    /**
     * License failures open the help dialog for that seller. Any other error is shown as message.
     */
    fun showError(error: Throwable) {
        if (error is LicenseAccessException) openLicenseHelp(error.seller)
        else message = error.message
    }

    fun recheckLicense(seller: WbSeller) {
        // checkingLicense lets only one re-check run at a time.
        if (isDemo || checkingLicense) return
        checkingLicense = true
        licenseFeedback = null
        viewModelScope.launch {
            try {
                val state = withContext(Dispatchers.IO) { recheckLicenseState(seller) }
                licenses[seller.id] = state
                licenseFeedback = if (state.permitsNewAssembly()) {
                    "Доступ активен. Можно продолжить сборку."
                } else {
                    "Доступ пока не активен. Если только что оплатили, подождите минуту " +
                        "и проверьте ещё раз."
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so that clearing the ViewModel is not reported as a
                // failed check.
                if (error is CancellationException) throw error
                licenseFeedback =
                    "Не удалось проверить доступ. Проверьте интернет и попробуйте ещё раз."
            } finally {
                // Runs on success, failure and cancellation alike, so the button cannot stay
                // disabled.
                checkingLicense = false
            }
        }
    }

    /**
     * Demo mode accepts only the demo seller id, and live mode rejects it. A failed check throws
     * IllegalStateException, and a refused license throws LicenseAccessException.
     */
    private fun requireLicense(seller: WbSeller, assemblyStartedAt: Long? = null) {
        if (isDemo) {
            check(seller.id == "demo-wb-local")
            return
        }
        check(seller.id != "demo-wb-local")
        // An assembly begun within the last 24 hours may finish without a new license check.
        if (
            assemblyStartedAt != null &&
            assemblyStartedAt >= System.currentTimeMillis() - 86_400_000L
        ) return
        val cached = licenses[seller.id]
        // cached may be null when no state has been loaded for this seller yet.
        if (!licenseClient.permitsAfterTemporaryFailure(cached)) {
            throw LicenseAccessException(seller)
        }
    }

    private fun key(sellerId: String, orderId: Long) = "$sellerId|$orderId"

    /**
     * Returns a copy so callers can change fields freely. Nothing in drafts changes until publish
     * stores the copy. An unknown pair yields a fresh WbDraft.
     */
    fun draft(sellerId: String, orderId: Long): WbDraft =
        drafts[key(sellerId, orderId)]?.copy() ?: WbDraft(sellerId, orderId)

    /**
     * Appends to the current collections instead of replacing them, so callers clear memory first.
     * On a parse error, whatever was read before the error stays in memory and message is set.
     */
    private fun loadStored(): Result<Unit> = runCatching {
        val storedSellers = JSONArray(prefs.getString("sellers", "[]"))
        for (index in 0 until storedSellers.length()) {
            val item = storedSellers.getJSONObject(index)
            sellers += WbSeller(
                id = item.getString("id"),
                name = item.getString("name"),
                inn = item.optString("inn")
            )
        }
        val storedDrafts = JSONArray(prefs.getString("drafts", "[]"))
        for (index in 0 until storedDrafts.length()) {
            val item = storedDrafts.getJSONObject(index)
            val draft = WbDraft(
                item.getString("sellerId"),
                item.getLong("orderId"),
                item.optBoolean("productScanned"),
                item.optionalText("barcode"),
                item.optionalText("dataMatrix"),
                item.optionalText("supplyId"),
                item.optBoolean("assembled"),
                item.optionalText("labelPath"),
                item.optionalText("phase"),
                item.optionalText("lastError"),
                item.optLong("updatedAt", System.currentTimeMillis())
            )
            drafts[key(draft.sellerId, draft.orderId)] = draft
        }
        // Selected supplies are stored as a JSON object of sellerId to supplyId.
        val references = JSONObject(prefs.getString("selectedSupplies", "{}") ?: "{}")
        references.keys().forEach { sellerId ->
            selectedSupply[sellerId] = references.getString(sellerId)
        }
    }.onFailure {
        message = "Сохранённые данные WB не удалось прочитать. Кабинеты придётся добавить заново."
    }

    /**
     * Saves sellers, drafts and selected supplies in one editor via apply(). Orders, supplies and
     * licenses are not written, so they come back from the network or the license cache.
     */
    internal fun persist() {
        val storedSellers = JSONArray()
        sellers.forEach {
            storedSellers.put(JSONObject().put("id", it.id).put("name", it.name).put("inn", it.inn))
        }
        val storedDrafts = JSONArray()
        drafts.values.forEach { draft ->
            storedDrafts.put(
                JSONObject()
                    .put("sellerId", draft.sellerId)
                    .put("orderId", draft.orderId)
                    .put("productScanned", draft.productScanned)
                    .put("barcode", draft.scannedBarcode ?: JSONObject.NULL)
                    .put("dataMatrix", draft.dataMatrix ?: JSONObject.NULL)
                    .put("supplyId", draft.supplyId ?: JSONObject.NULL)
                    .put("assembled", draft.assembled)
                    .put("labelPath", draft.labelPath ?: JSONObject.NULL)
                    .put("phase", draft.phase ?: JSONObject.NULL)
                    .put("lastError", draft.lastError ?: JSONObject.NULL)
                    .put("updatedAt", draft.updatedAt)
            )
        }
        val references = JSONObject()
        selectedSupply.forEach { (sellerId, supplyId) -> references.put(sellerId, supplyId) }
        prefs.edit()
            .putString("sellers", storedSellers.toString())
            .putString("drafts", storedDrafts.toString())
            .putString("selectedSupplies", references.toString())
            .apply()
    }

    /**
     * Demo mode refuses to add a seller. The token is trimmed before the blank check, so a token
     * of only spaces is rejected.
     */
    fun add(token: String, onSuccess: () -> Unit) {
        if (isDemo) {
            message = "Сначала выйдите из демонстрации через «Подключить свой магазин»."
            return
        }
        val cleaned = token.trim()
        if (cleaned.isBlank() || '\n' in cleaned || '\r' in cleaned) {
            message = "Вставьте API-токен Wildberries."
            return
        }
        if (busy) return
        usage.record(UsageEvent.KEY_CHECK_START)
        busy = true
        viewModelScope.launch { addSeller(cleaned, onSuccess) }
    }

    /**
     * In demo mode, removing the only seller means starting the demo over.
     */
    fun remove(seller: WbSeller) {
        if (isDemo) {
            resetDemo()
            return
        }
        // Memory is cleared for this seller, then persist rewrites the seller list without it.
        tokens.remove(seller.id)
        sellers.remove(seller)
        orders.remove(seller.id)
        supplies.remove(seller.id)
        selectedSupply.remove(seller.id)
        failures.remove(seller.id)
        persist()
    }

    /**
     * Demo mode only shows a message. Licenses are re-checked alongside the order refresh.
     */
    fun refresh() {
        if (isDemo) {
            message = "Учебные задания уже загружены. Для сброса нажмите «Начать заново»."
            return
        }
        if (busy || sellers.isEmpty()) return
        refreshLicenses()
        busy = true
        viewModelScope.launch {
            // Sellers are refreshed one after another. A failure is stored in failures for that
            // seller and the loop goes on to the next.
            sellers.toList().forEach { seller ->
                runCatching { withContext(Dispatchers.IO) { refreshOrdersAndSupplies(seller) } }
                    .onSuccess { (loadedOrders, loadedSupplies) ->
                        orders[seller.id] = loadedOrders.sortedBy { it.id }
                        supplies[seller.id] = loadedSupplies.sortedByDescending { it.id }
                        // A selection still present in the loaded supplies is kept. Otherwise the
                        // first supply in server order is chosen, not the first after sorting.
                        // With no supplies loaded, the old selection stays.
                        if (selectedSupply[seller.id]?.let { id -> loadedSupplies.any { it.id == id } } != true) {
                            loadedSupplies.firstOrNull()?.id?.let { selectedSupply[seller.id] = it }
                        }
                        failures.remove(seller.id)
                    }
                    .onFailure {
                        failures[seller.id] = it.message ?: "Не удалось обновить кабинет WB."
                    }
            }
            // Saved once after all sellers, which records any changed selections.
            persist()
            busy = false
        }
    }

    /**
     * A blank query lists every order of every seller, each paired with its seller.
     */
    fun matches(query: String): List<Pair<WbSeller, WbOrder>> {
        val needle = BarcodeMatcher.normalize(query)
        return sellers.flatMap { seller ->
            orders[seller.id].orEmpty()
                .filter { needle.isBlank() || BarcodeMatcher.matches(needle, it) }
                .map { seller to it }
        }
    }

    /**
     * Failures throw, so the caller must catch them. The grace window starts only after an earlier
     * product scan: the first scan passes null and gets a full license check.
     */
    fun scanProduct(raw: String, seller: WbSeller, order: WbOrder) {
        if (isDemo) DemoData.requireOrder(seller, order)
        check(BarcodeMatcher.matches(raw, order)) {
            "Этот штрихкод не относится к выбранному заданию WB."
        }
        val draft = draft(seller.id, order.id)
        requireLicense(seller, draft.updatedAt.takeIf { draft.productScanned })
        draft.productScanned = true
        // The normalised form is stored, not the raw scan.
        draft.scannedBarcode = BarcodeMatcher.normalize(raw)
        publish(draft)
    }

    fun scanDataMatrix(raw: String, seller: WbSeller, order: WbOrder) {
        if (isDemo) {
            DemoData.requireOrder(seller, order)
            DemoRules.validateMark(raw, DemoData.gtin(order.id))
        }
        // Each check throws IllegalStateException with its text. The order of checks decides which
        // message the user sees first.
        check(order.acceptsKiz) {
            "Wildberries не разрешил метаданные SGTIN для этого задания."
        }
        check(GS1DataMatrix.gtin14(raw) != null) { "Не найден GTIN в DataMatrix." }
        // A code stored on a draft for a different order id is rejected. Re-scanning the same code
        // on the same order passes.
        check(
            drafts.values.none { it.orderId != order.id && it.dataMatrix == raw }
        ) { "Этот КИЗ уже использован в другой сборке." }
        val draft = draft(seller.id, order.id)
        draft.dataMatrix = raw
        publish(draft)
    }

    fun clear(seller: WbSeller, order: WbOrder) {
        // Assembled drafts cannot be cleared. Any other draft is deleted and the change saved.
        check(!draft(seller.id, order.id).assembled) {
            "Собранное задание удалить нельзя."
        }
        drafts.remove(key(seller.id, order.id))
        persist()
    }

    fun chooseSupply(seller: WbSeller, id: String) {
        selectedSupply[seller.id] = id
        persist()
    }

    fun createSupply(seller: WbSeller, onDone: () -> Unit = {}) {
        if (isDemo) {
            check(seller.id == "demo-wb-local")
            // Numbered after the highest number listed or on a draft, e.g. "DEMO-SUPPLY-2" gives
            // "DEMO-SUPPLY-3", since a restart lists only the selected supply. The new one goes
            // first and becomes selected.
            val known = supplies[seller.id].orEmpty().map { it.id } + drafts.values.mapNotNull { it.supplyId }
            // Non-numeric suffixes count as 0, and with nothing known the first id is
            // "DEMO-SUPPLY-1".
            val id = "DEMO-SUPPLY-${(known.maxOfOrNull { it.substringAfterLast('-').toIntOrNull() ?: 0 } ?: 0) + 1}"
            supplies[seller.id] = listOf(
                WbSupply(id, "Учебная поставка", false, null)
            ) + supplies[seller.id].orEmpty()
            selectedSupply[seller.id] = id
            persist()
            onDone()
            return
        }
        // The license is checked before the workingId guard, so a refusal is shown even while
        // another operation runs.
        try {
            requireLicense(seller)
        } catch (error: Exception) {
            showError(error)
            return
        }
        if (workingId != null) return
        workingId = "supply:${seller.id}"
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { createSupplyAction(seller) } }
                .onSuccess {
                    supplies[seller.id] = listOf(it) + supplies[seller.id].orEmpty()
                    selectedSupply[seller.id] = it.id
                    persist()
                    workingId = null
                    onDone()
                }
                .onFailure {
                    workingId = null
                    message = it.message ?: "Не удалось создать поставку WB."
                }
        }
    }

    fun assemble(seller: WbSeller, order: WbOrder, onReady: (File) -> Unit) {
        if (isDemo) {
            demoAssemble(seller, order, onReady)
            return
        }
        // This copy is captured by the coroutine below, which mutates it and publishes it again on
        // success or failure.
        val draft = draft(seller.id, order.id)
        try {
            requireLicense(seller, draft.updatedAt.takeIf { draft.productScanned })
        } catch (error: Exception) {
            showError(error)
            return
        }
        if (!draft.productScanned) {
            message = "Сначала отсканируйте физический товар."
            return
        }
        if (order.acceptsKiz && draft.dataMatrix == null) {
            message = "Для этого задания WB доступен КИЗ. Отсканируйте DataMatrix."
            return
        }
        if (workingId != null) return
        // Set synchronously before launching, so a second tap is rejected before the first request
        // starts.
        workingId = key(seller.id, order.id)
        draft.phase = "Проверяем задание WB…"
        draft.lastError = null
        // Publishing here shows the phase at once and saves the cleared error before the network
        // call.
        publish(draft)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { assembleLabel(seller, draft, order) }
            }.onSuccess { file ->
                draft.assembled = true
                draft.labelPath = file.absolutePath
                draft.phase = "Собрано в WB · стикер готов"
                publish(draft)
                orders[seller.id] = orders[seller.id].orEmpty().filterNot { it.id == order.id }
                workingId = null
                onReady(file)
            }.onFailure {
                // On failure the scans stay on the draft, so the user can retry assemble without
                // scanning again.
                draft.phase = null
                draft.lastError = it.message
                publish(draft)
                workingId = null
                message = it.message ?: "Не удалось собрать задание WB."
            }
        }
    }

    /**
     * Only assembled drafts, newest update first.
     */
    fun completed(): List<WbDraft> =
        drafts.values.filter { it.assembled }.sortedByDescending { it.updatedAt }

    fun sellerName(id: String): String = sellers.firstOrNull { it.id == id }?.name ?: "Кабинет WB"

    /**
     * Returns null when no label path is stored or the file no longer exists.
     */
    fun shareSaved(draft: WbDraft): File? {
        val file = draft.labelPath?.let(::File) ?: return null
        return file.takeIf(File::exists)
    }

    /**
     * Refreshes updatedAt, which also moves the grace window used by requireLicense. Stores a
     * copy, so later changes to the caller's instance stay out of drafts until the next publish.
     * Then saves everything.
     */
    internal fun publish(draft: WbDraft) {
        draft.updatedAt = System.currentTimeMillis()
        drafts[key(draft.sellerId, draft.orderId)] = draft.copy()
        persist()
    }

}

/** A stored text field, or null where it is missing or JSON null. */
private fun JSONObject.optionalText(name: String): String? = if (isNull(name)) null else optString(name)
