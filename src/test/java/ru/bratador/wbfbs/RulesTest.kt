/*
 * Plain JUnit tests of the pure rule objects, with no Android host: barcode matching, GS1 GTIN
 * extraction, demo mark and order checks, license state and the demo label code. Each test calls
 * the objects directly with fixed inputs and checks exact results or failures.
 */
package ru.bratador.wbfbs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * The matcher tests rely on this order's id 4242, the text Shirt-M and its single code
     * 2000000042421.
     */
    private val order = WbOrder(4242L, "Shirt-M", 1L, 2L, setOf("2000000042421"), null, emptySet(), emptySet())

    @Test
    fun barcodeMatcherComparesWholeNormalizedCodes() {
        assertEquals("AB12", BarcodeMatcher.normalize(" a b\u001D1\t2\n"))
        assertTrue(BarcodeMatcher.matches(" 2000000042421\n", order))
        assertTrue(BarcodeMatcher.matches("4242", order))
        assertTrue(BarcodeMatcher.matches("shirt-m", order))
        // A 12-digit prefix of the barcode or a part of the id does not match, so only whole codes
        // count; blank input matches nothing.
        assertFalse(BarcodeMatcher.matches("200000004242", order))
        assertFalse(BarcodeMatcher.matches("42", order))
        assertFalse(BarcodeMatcher.matches("  ", order))
    }

    @Test
    fun gtin14IsReadAfterAi01AtTheStartOnly() {
        val gtin = "04600000000011"
        assertEquals(gtin, GS1DataMatrix.gtin14("01${gtin}21abc\u001D93xyz"))
        // A leading ]d2 symbology prefix or a GS character before 01 is skipped, but 01 later in
        // the text is not read (next lines).
        assertEquals(gtin, GS1DataMatrix.gtin14("]d2\u001D01${gtin}21abc"))
        assertEquals(gtin, GS1DataMatrix.gtin14("\u001D01$gtin"))
        assertNull(GS1DataMatrix.gtin14("21abc01$gtin"))
        // Only 13 digits follow 01 here, so no GTIN is read.
        assertNull(GS1DataMatrix.gtin14("010460000000001"))
        assertNull(GS1DataMatrix.gtin14(""))
    }

    @Test
    fun demoRulesRefuseOnlyAMarkOfAnotherGtin() {
        DemoRules.validateMark(DemoData.mark(100001), DemoData.gtin(100001))
        // Text with no GTIN passes; only a mark carrying another GTIN throws
        // IllegalArgumentException.
        DemoRules.validateMark("no gtin", DemoData.gtin(100001))
        val refused = runCatching { DemoRules.validateMark(DemoData.mark(100002), DemoData.gtin(100001)) }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException && "другому товару" in refused.message!!)
    }

    @Test
    fun demoDataIsFreshAndRefusesForeignOrders() {
        val orders = DemoData.orders()
        assertTrue(orders.first().requiresKiz)
        assertFalse(orders.last().acceptsKiz)
        // Each call builds a new list, so one test's changes cannot reach another.
        assertTrue(orders !== DemoData.orders())
        DemoData.requireOrder(DemoData.seller, orders.first())
        // requireOrder fails both for an order outside the demo data and for a seller other than
        // the demo one.
        assertTrue(runCatching { DemoData.requireOrder(DemoData.seller, order) }.isFailure)
        assertTrue(runCatching { DemoData.requireOrder(WbSeller("live", "Shop"), orders.first()) }.isFailure)
    }

    @Test
    fun licenseStatePermitsOnlyTrialOrActiveBeforeExpiry() {
        val now = 1_000_000_000L
        assertTrue(LicenseState("active", now + 1, 0).permitsNewAssembly(now))
        // Expiry equal to now already refuses, so the end is exclusive; the next line shows that
        // any status other than trial or active refuses even with a day left.
        assertFalse(LicenseState("active", now, 0).permitsNewAssembly(now))
        assertFalse(LicenseState("expired", now + 86_400_000L, 0).permitsNewAssembly(now))
        // Days left round up: 1 ms or exactly 86,400,000 ms shows 1 day, one more ms shows 2; past
        // expiry the text says access ended.
        assertEquals("Доступ закончился", LicenseState("trial", now - 1, 0).text(now))
        assertEquals("Пробный доступ · осталось 1 дн.", LicenseState("trial", now + 1, 0).text(now))
        assertEquals("Лицензия активна · осталось 1 дн.", LicenseState("active", now + 86_400_000L, 0).text(now))
        assertEquals("Лицензия активна · осталось 2 дн.", LicenseState("active", now + 86_400_001L, 0).text(now))
    }

    @Test
    fun sampleCodesEncodeTheIdAndRefuseWhatCannot() {
        val rows = DemoLabelCode.rows("DEMO-WB-100001")
        // The rows form a square of at least 21 rows and columns, made only of '0' and '1'.
        assertTrue(rows.size >= 21 && rows.all { it.length == rows.size && it.all { c -> c == '0' || c == '1' } })
        assertTrue(DemoLabelCode.bars("DEMO-WB-100001").startsWith("11010"))
        // Cyrillic and blank payloads are refused.
        assertTrue(runCatching { DemoLabelCode.payload("образец") }.isFailure)
        assertTrue(runCatching { DemoLabelCode.payload(" ") }.isFailure)
    }
}
