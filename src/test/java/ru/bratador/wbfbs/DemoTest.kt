/*
 * Drives MainActivity in demo mode under Robolectric. It clicks and asserts by visible text, then
 * checks the AppStore view model, files under filesDir and the intents that were started. Each UI
 * test begins from the welcome screen's demo button that the rules set up. Persistence is checked
 * by building a second AppStore over the same application and reading what it loaded, while the
 * activity's own store is fetched through ViewModelProvider.
 */
package ru.bratador.wbfbs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule launches the
     * activity, and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved again on every access from the running activity, so it returns the AppStore kept
     * for that activity rather than a new one.
     */
    private val store get() = ViewModelProvider(rule.activity)[AppStore::class.java]

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun shows(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    private fun absent(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    /**
     * Asserts the message and then dismisses it with OK, so later clicks reach the screen
     * underneath.
     */
    private fun message(text: String) {
        shows(text)
        click("OK")
    }

    private fun startDemoAndOpen(id: Long) {
        click("Попробовать без API-ключа")
        click("№ $id")
    }

    /**
     * onNode needs exactly one editable field, so typing works only while the scanner screen has
     * replaced the list and its search field.
     */
    private fun scan(button: String, code: String) {
        click(button)
        rule.onNode(hasSetTextAction()).performTextInput(code)
        click("Применить код")
    }

    @Test
    fun tryDemoListsTrainingOrdersUnderBanner() {
        click("Попробовать без API-ключа")
        shows("Демонстрация — учебные данные")
        shows("№ 100001")
        shows("№ 100002")
    }

    /**
     * The full barcode 2000000100002 shows only order 100002, the bare id 100001 shows only order
     * 100001, and 999 shows neither.
     */
    @Test
    fun searchListsTheMatchingOrderOnly() {
        click("Попробовать без API-ключа")
        rule.onNode(hasSetTextAction()).performTextInput(DemoData.barcode(100002))
        shows("№ 100002")
        absent("№ 100001")
        rule.onNode(hasSetTextAction()).performTextReplacement("100001")
        shows("№ 100001")
        absent("№ 100002")
        rule.onNode(hasSetTextAction()).performTextReplacement("999")
        absent("№ 100001")
        absent("№ 100002")
    }

    @Test
    fun scanWithNoOrderOpenOpensTheSingleMatchOrSaysNone() {
        click("Попробовать без API-ключа")
        scan("Сканировать QR / штрихкод", "nothing-like-it")
        message("Среди новых заданий WB совпадений нет.")
        // The code is padded with spaces, as a scanner might send it, and it still opens order
        // 100001.
        scan("Сканировать QR / штрихкод", " ${DemoData.barcode(100001)} ")
        shows("Задание 100001")
    }

    @Test
    fun simulatedScansMarkTheDraft() {
        startDemoAndOpen(100001)
        click("Симулировать чужой штрихкод")
        message("Этот штрихкод не относится к выбранному заданию WB.")
        shows("Товар ещё не считан")
        click("Симулировать сканирование товара")
        shows("✓ Товар считан")
        click("Симулировать DataMatrix КИЗ")
        shows("✓ КИЗ считан")
    }

    @Test
    fun scannerInAnOrderChecksProductAndMark() {
        startDemoAndOpen(100001)
        scan("Сканировать штрихкод товара", DemoData.barcode(100001))
        shows("✓ Товар считан")
        // There are three refusals before success. Text with no AI 01 yields no GTIN.
        // DemoData.mark(100002) carries GTIN 02000000100002, while order 100001 expects
        // 02000000100001. mark(100001) held in another order's draft, keyed "seller id|order id",
        // counts as already used. Once that draft is removed, the same mark is accepted.
        scan("Сканировать КИЗ DataMatrix", "no gtin here")
        message("Не найден GTIN в DataMatrix.")
        scan("Сканировать КИЗ DataMatrix", DemoData.mark(100002))
        rule.onNodeWithText("КИЗ относится к другому товару", substring = true).assertIsDisplayed()
        click("OK")
        store.drafts["demo-wb-local|100002"] = WbDraft("demo-wb-local", 100002, dataMatrix = DemoData.mark(100001))
        scan("Сканировать КИЗ DataMatrix", DemoData.mark(100001))
        message("Этот КИЗ уже использован в другой сборке.")
        store.drafts.remove("demo-wb-local|100002")
        scan("Сканировать КИЗ DataMatrix", DemoData.mark(100001))
        shows("✓ КИЗ считан")
    }

    /**
     * Two creations leave the newest, DEMO-SUPPLY-2, selected. Choosing Учебная поставка selects
     * DEMO-SUPPLY-1. A second AppStore on the same application reads back both that choice and the
     * demo flag.
     */
    @Test
    fun createdAndChosenSupplyIsKeptForTheNextStart() {
        startDemoAndOpen(100002)
        click("Создать новую поставку")
        click("Создать новую поставку")
        assertEquals("DEMO-SUPPLY-2", store.selectedSupply["demo-wb-local"])
        click("Учебная поставка")
        assertEquals("DEMO-SUPPLY-1", store.selectedSupply["demo-wb-local"])
        val restarted = AppStore(rule.activity.application)
        assertTrue(restarted.isDemo)
        assertEquals("DEMO-SUPPLY-1", restarted.selectedSupply["demo-wb-local"])
    }

    /**
     * Order 100002 takes no KIZ, so one product scan is enough to finish. The leading space is
     * part of the button text, and onNodeWithText needs it to match exactly. After a restart the
     * next supply is numbered 3, so numbering continues past the stored ids.
     */
    @Test
    fun suppliesStayListedAndDistinctAfterACompletionAndARestart() {
        startDemoAndOpen(100002)
        click("Создать новую поставку")
        click("Создать новую поставку")
        click("Симулировать сканирование товара")
        click(" Завершить учебную сборку")
        assertEquals(listOf("DEMO-SUPPLY-2", "DEMO-SUPPLY-1"), store.supplies["demo-wb-local"]!!.map { it.id })
        val restarted = AppStore(rule.activity.application)
        restarted.createSupply(restarted.sellers.single())
        assertEquals(listOf("DEMO-SUPPLY-3", "DEMO-SUPPLY-2"), restarted.supplies["demo-wb-local"]!!.map { it.id })
    }

    /**
     * Order 100001 needs a KIZ, so finishing is refused first for the missing product scan and
     * then for the missing mark. The sample goes out through a chooser whose inner intent carries
     * a content URI under the app's file provider authority. Afterwards the order leaves the new
     * list and shows as a finished task that can share its label again. That task cannot be
     * cleared, even from a reloaded store.
     */
    @Test
    fun trainingAssemblyEndsWithSharedSampleAndClosedDraft() {
        startDemoAndOpen(100001)
        click(" Завершить учебную сборку")
        message("Сначала подставьте учебный штрихкод товара.")
        click("Симулировать сканирование товара")
        click(" Завершить учебную сборку")
        message("Не хватает учебного КИЗ. Подставьте его перед завершением.")
        click("Симулировать DataMatrix КИЗ")
        click(" Завершить учебную сборку")
        shows("Образец этикетки")
        click("Передать образец в приложение печати")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("ru.bratador.wbfbs.files", uri.authority)
        click("Вернуться к заданиям")
        absent("№ 100001")
        shows("№ 100002")
        shows("Задание 100001")
        // The search uses the unmerged tree so the share button is found as a sibling of the task
        // text instead of merged into it.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Задание 100001")), useUnmergedTree = true).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
        val seller = store.sellers.single()
        val order = DemoData.orders().first()
        val refused = runCatching { store.clear(seller, order) }.exceptionOrNull()
        assertEquals("Собранное задание удалить нельзя.", refused?.message)
        assertTrue(AppStore(rule.activity.application).completed().single().assembled)
    }

    @Test
    fun clearDropsAScannedDraft() {
        startDemoAndOpen(100002)
        click("Симулировать сканирование товара")
        shows("✓ Товар считан")
        click("Очистить локальную сборку")
        shows("Товар ещё не считан")
    }

    /**
     * The path matches the name that the work label renderer writes for this order.
     */
    @Test
    fun workLabelIsWrittenAndShownWhereLabelsGo() {
        startDemoAndOpen(100001)
        click("Открыть наклейку раскладчика и распечатать")
        shows("Образец этикетки")
        assertTrue(File(rule.activity.filesDir, "labels/work-100001.png").length() > 0)
    }

    /**
     * After finishing and then restarting, both orders come back and no drafts remain. Opening the
     * connect flow and cancelling still leaves a reloaded AppStore out of demo mode.
     */
    @Test
    fun resetBringsOrdersBackAndConnectLeavesDemo() {
        startDemoAndOpen(100002)
        click("Симулировать сканирование товара")
        click(" Завершить учебную сборку")
        click("Вернуться к заданиям")
        absent("№ 100002")
        click("Начать заново")
        shows("№ 100001")
        shows("№ 100002")
        assertTrue(store.drafts.isEmpty())
        click("Подключить магазин")
        shows("Новый кабинет")
        shows("WB FBS Сборщик")
        click("Отмена")
        assertTrue(!AppStore(rule.activity.application).isDemo)
    }

    /**
     * Called directly, without the UI. The PDF page box asserted here is 113 by 164 points.
     */
    @Test
    fun sampleLabelWritesPngAndPdf() {
        val png = SampleLabel.png(rule.activity, "DEMO-WB-7")
        val pdf = SampleLabel.pdf(rule.activity, "DEMO-WB-7")
        assertTrue(png.length() > 0)
        val text = pdf.readText()
        assertTrue(text.startsWith("%PDF-"))
        assertTrue(text.contains("/MediaBox [0 0 113 164]"))
    }
}
