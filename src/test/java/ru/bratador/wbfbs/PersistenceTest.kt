/*
 * Checks that AppStore saves its state to the "wb_fbs_v1" shared preferences and reads it back.
 * Each test builds a second AppStore on the same Robolectric Application, so it can see only what
 * the first store saved. The live test writes the JSON by hand, which pins the stored format. The
 * last test stores one corrupt entry and checks that the readable parts still load and that a
 * message is set.
 */
package ru.bratador.wbfbs

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun demoDraftsSupplyAndModeSurviveANewStore() {
        val store = AppStore(app)
        store.startDemo()
        // single() fails unless exactly one demo order matches the demo barcode of 100002; the
        // pair is that order's seller and the order.
        val (seller, order) = store.matches(DemoData.barcode(100002)).single()
        store.demoBarcode(seller, order)
        store.createSupply(seller)
        store.assemble(seller, order) {}
        // A fresh store built on the same Application holds only what the first one saved, so the
        // checks below test saved state, not memory.
        val next = AppStore(app)
        assertTrue(next.isDemo)
        assertEquals("DEMO-SUPPLY-1", next.selectedSupply[seller.id])
        assertTrue(next.completed().single().assembled)
        // The seller's list keeps only 100001, so the assembled order 100002 no longer shows in it
        // after reloading.
        assertEquals(listOf(100001L), next.orders[seller.id]!!.map { it.id })
        // resetDemo must also clear the saved drafts, since a third store built afterwards finds
        // none.
        next.resetDemo()
        assertTrue(AppStore(app).drafts.isEmpty())
    }

    @Test
    fun liveSnapshotKeepsSellersAndDraftsApartFromDemo() {
        val prefs = app.getSharedPreferences("wb_fbs_v1", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the store below reads these values; the null barcode
        // must come back as a null scannedBarcode.
        prefs.edit()
            .putString("sellers", """[{"id":"7","name":"Shop","inn":"7701234567"}]""")
            .putString("drafts", """[{"sellerId":"7","orderId":5,"productScanned":true,"barcode":null,"supplyId":"WB-1"}]""")
            .putString("selectedSupplies", """{"7":"WB-1"}""")
            .commit()
        val store = AppStore(app)
        assertFalse(store.isDemo)
        assertEquals(WbSeller("7", "Shop", "7701234567"), store.sellers.single())
        val draft = store.draft("7", 5)
        assertTrue(draft.productScanned)
        assertNull(draft.scannedBarcode)
        assertEquals("WB-1", draft.supplyId)
        assertEquals("WB-1", store.selectedSupply["7"])
        // A snapshot that reads cleanly leaves message null.
        assertNull(store.message)
    }

    @Test
    fun unreadableSnapshotKeepsWhatWasReadAndSaysSo() {
        // The seller lacks inn yet must still load, while drafts is not JSON at all.
        app.getSharedPreferences("wb_fbs_v1", Context.MODE_PRIVATE).edit()
            .putString("sellers", """[{"id":"7","name":"Shop"}]""")
            .putString("drafts", "not json")
            .commit()
        val store = AppStore(app)
        assertEquals("7", store.sellers.single().id)
        assertTrue(store.drafts.isEmpty())
        // The store keeps the seller it could parse and reports the failure only through message.
        assertEquals("Сохранённые данные WB не удалось прочитать. Кабинеты придётся добавить заново.", store.message)
    }
}
