/*
 * Runs the live cabinet flow under Robolectric with StubServers. Its stub shops let a test change
 * orders, revoke tokens or blank stickers, and then read back what the app sent. Rule order puts
 * FreshApp outermost, then the servers, then the activity, so the servers are up before the app
 * starts. Most steps go through the UI and then call settle, which waits for the store to clear
 * its busy and license-checking flags before asserting.
 */
package ru.bratador.wbfbs

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val servers = StubServers()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val store get() = ViewModelProvider(rule.activity)[AppStore::class.java]
    /**
     * This is the stub shop behind the NORTH token; tests edit and inspect its orders, supplies
     * and marks.
     */
    private val north get() = servers.stub.shop(NORTH)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun shows(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring = substring).assertIsDisplayed()

    /**
     * Waits up to ten seconds for both flags to clear; waitUntil fails the test if they never do.
     */
    private fun settle() = rule.waitUntil(10_000) { !store.busy && !store.checkingLicense }

    private fun addCabinet(token: String, open: String = "Подключить свой магазин") {
        click(open)
        // Limited to the dialog's field, because the orders screen has its own search field and
        // onNode must match exactly one node.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(token)
        click("Добавить")
        settle()
    }

    private fun addNorthAndWaitForOrders() {
        addCabinet(NORTH)
        rule.waitUntil(10_000) { store.orders.isNotEmpty() && store.licenses.isNotEmpty() }
    }

    @Test
    fun addCabinetRefusesBadTokensThenListsTheShopOnce() {
        // A token with a line break gets a prompt, and a blank token keeps Добавить disabled. An
        // unknown token gets the server's 401 with the token masked in the echoed text. Adding the
        // same token a second time still leaves one seller.
        addCabinet("abc\ndef")
        shows("Вставьте API-токен Wildberries.")
        click("OK")
        val token = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        token.performTextReplacement("   ")
        rule.onNodeWithText("Добавить").assertIsNotEnabled()
        token.performTextReplacement("unknown-token")
        click("Добавить")
        settle()
        shows("Wildberries HTTP 401, /api/v1/seller-info. Проверьте токен", substring = true)
        shows("token [скрыто] is not valid", substring = true)
        click("OK")
        token.performTextReplacement(NORTH)
        click("Добавить")
        settle()
        rule.waitUntil(10_000) { store.licenses.isNotEmpty() }
        shows("Лавка Север")
        shows("ИНН 7701234567")
        shows("Доступ закончился")
        shows("Продлить лицензию")
        addCabinet(NORTH, open = " Добавить кабинет WB")
        assertEquals(1, store.sellers.size)
    }

    @Test
    fun refreshLoadsEachShopAndShowsAFailingOneOnItsCard() {
        addNorthAndWaitForOrders()
        // The second shop adds one order. Then its token is revoked and order 500102 is dropped
        // from the north shop before refreshing. The failing shop reports its 401, north shows
        // only 500101, and shop 2 keeps its earlier order 600201.
        addCabinet("stub-token-shop-2", open = " Добавить кабинет WB")
        rule.waitUntil(10_000) { store.orders.size == 2 }
        assertEquals(listOf("WB-GI-1001"), store.supplies[NORTH_ID]!!.map { it.id })
        shows("Поставка: WB-GI-1001")
        rule.onNode(hasSetTextAction()).performTextInput("SWEATER-BLUE")
        shows("№ 500101")
        servers.stub.revokedTokens += "stub-token-shop-2"
        north.newOrders.removeAll { it.getLong("id") == 500102L }
        click(" Обновить кабинеты")
        settle()
        shows("Wildberries HTTP 401, /api/v3/orders/new", substring = true)
        assertEquals(listOf(500101L), store.orders[NORTH_ID]!!.map { it.id })
        assertEquals(listOf(600201L), store.orders["8f2c1d3e-0002"]!!.map { it.id })
    }

    @Test
    fun removingTheOnlyCabinetDropsItsDataAndShowsWelcome() {
        addNorthAndWaitForOrders()
        // The clickable sibling of the shop name other than the renewal button removes the
        // cabinet. Afterwards the orders are gone and the stored token can no longer be read.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Лавка Север")) and !hasText("Продлить лицензию"))
            .performClick()
        shows("Попробовать без API-ключа")
        assertTrue(store.orders.isEmpty())
        assertTrue(runCatching { SecureTokenStore(rule.activity).read(NORTH_ID) }.isFailure)
    }

    @Test
    fun licenseDialogLinksToPaymentAndRechecks() {
        addNorthAndWaitForOrders()
        // The payment button starts a VIEW intent, and checking again still finds access inactive.
        click("Продлить лицензию")
        shows("Срок доступа закончился")
        shows("На странице оплаты укажите ИНН 7701234567.")
        click("Перейти к оплате")
        val payment = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, payment.action)
        assertEquals("https://wbfbs-pay.example/wb-fbs/#price", payment.dataString)
        click("Проверить доступ")
        settle()
        shows("Доступ пока не активен", substring = true)
    }

    @Test
    fun silentLicenseServerStillKeepsTheCabinet() {
        // The property points the license check at a port where nothing answers, yet the cabinet
        // is still added.
        System.setProperty("wbfbs.license", "http://127.0.0.1:1")
        addCabinet(NORTH)
        shows("Кабинет добавлен, но сервер доступа временно не ответил. Повторите проверку позже.")
        click("OK")
        shows("Лавка Север")
    }

    @Test
    fun scanSupplyAndAssembleStopAtTheLicenseDialog() {
        addNorthAndWaitForOrders()
        // With access expired, a product scan, a new supply and a direct assemble call each stop
        // at the license dialog. The stub still holds two supplies and two new orders, so none of
        // the three changed them.
        rule.onNode(hasSetTextAction()).performTextInput("500102")
        click("№ 500102")
        click("Сканировать штрихкод товара")
        rule.onNode(hasSetTextAction()).performTextInput("2040000500102")
        click("Применить код")
        shows("Срок доступа закончился")
        click("ОК")
        click("Создать новую поставку")
        shows("Срок доступа закончился")
        click("ОК")
        rule.runOnUiThread { store.assemble(store.sellers.single(), store.orders[NORTH_ID]!![1]) {} }
        shows("Срок доступа закончился")
        assertEquals(2, north.supplies.size)
        assertEquals(2, north.newOrders.size)
    }

    @Test
    fun assemblyBehindTheGateAddsToSupplyAttachesKizAndSavesSticker() = runBlocking {
        // Store actions are called directly, so no dialog intervenes. With no supply selected,
        // assembleLabel selects one and records it on the draft, adds the order to it, attaches
        // the mark, and saves a label under labels.
        addNorthAndWaitForOrders()
        val seller = store.sellers.single()
        val (sweater, socks) = store.orders[NORTH_ID]!!
        val supply = store.createSupplyAction(seller)
        assertTrue(north.supplies.any { it.getString("id") == supply.id })
        store.selectedSupply.remove(seller.id)
        val mark = "0104600000000011215abc\u001D93test"
        val draft = WbDraft(seller.id, sweater.id, productScanned = true, dataMatrix = mark)
        val file = store.assembleLabel(seller, draft, sweater)
        val created = store.selectedSupply[seller.id]!!
        assertEquals(created, draft.supplyId)
        assertEquals(listOf(sweater.id), north.supplyOrders[created])
        assertEquals(listOf(mark), north.marks[sweater.id])
        assertTrue(file.parentFile!!.name == "labels" && file.length() > 100)
        // Returns the failure message of a suspend call, or null if the call succeeds.
        fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message
        // The sweater is no longer new after its assembly. The socks no longer match once their
        // skus become 999 on the stub. Blank stickers are rejected even when the draft already
        // names a supply.
        assertEquals("Задание уже не находится в статусе «Новое». Обновите кабинет.",
            failure { store.assembleLabel(seller, WbDraft(seller.id, sweater.id), sweater) })
        north.newOrders.single().put("skus", JSONArray(listOf("999")))
        assertEquals("Данные задания изменились. Обновите кабинет и пересканируйте товар.",
            failure { store.assembleLabel(seller, WbDraft(seller.id, socks.id), socks) })
        servers.stub.blankStickers = true
        assertEquals("Wildberries вернул пустой стикер.",
            failure { store.assembleLabel(seller, WbDraft(seller.id, sweater.id, supplyId = created), sweater) })
    }

    /**
     * NORTH is the first stub shop's token, and NORTH_ID is the seller id the app stores for it.
     */
    private companion object {
        const val NORTH = "stub-token-shop-1"
        const val NORTH_ID = "8f2c1d3e-0001"
    }
}
