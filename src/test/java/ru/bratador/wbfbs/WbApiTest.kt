/*
 * Tests how WbApi parses answers and builds error texts, against a local JDK HttpServer that gives
 * every request one canned status and body. System properties point both WB base URLs at that
 * server before each call. The cases cover the error text, meta name parsing and the seller id
 * fallback.
 */
package ru.bratador.wbfbs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test

class WbApiTest {
    /** Runs [block] against a server that gives every request [status] and [body]. */
    private fun <T> answering(status: Int, body: String, block: () -> T): T {
        // Port 0 lets the system pick a free port; the real port is read back for the URL below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        listOf("wbfbs.wb.common", "wbfbs.wb.marketplace").forEach { System.setProperty(it, url) }
        DemoNetworkGate.setActive(false)
        try {
            return block()
        } finally {
            // Stopping in finally closes the server even when block throws.
            server.stop(0)
        }
    }

    /**
     * Gives the message of the exception that supplies() throws; !! fails the test if the call
     * succeeds.
     */
    private fun failure(status: Int, body: String) =
        answering(status, body) { runCatching { WbApi("secret-token").supplies() }.exceptionOrNull()!!.message }

    @Test
    fun errorTextNamesTheCausePicksTheDetailAndMasksTheToken() {
        val path = "/api/v3/supplies?limit=1000&next=0"
        // The token found in the body is replaced by [скрыто] in the text.
        assertEquals("Wildberries HTTP 401, $path. Проверьте токен и права категории «Маркетплейс». Ответ: bad [скрыто]",
            failure(401, """{"detail":"bad secret-token"}"""))
        // A blank detail is skipped, and message is preferred over error.
        assertEquals("Wildberries HTTP 403, $path. Проверьте токен и права категории «Маркетплейс». Ответ: m",
            failure(403, """{"detail":"","message":"m","error":"e"}"""))
        assertEquals("Wildberries HTTP 409, $path. Wildberries не разрешил операцию в текущем статусе задания или поставки. Ответ: e",
            failure(409, """{"error":"e"}"""))
        // A body that is not JSON adds no answer part to the text.
        assertEquals("Wildberries HTTP 429, $path. Превышен лимит запросов Wildberries. Повторите позже.",
            failure(429, "not json"))
        // A 600-character detail is cut to 500.
        assertEquals("Wildberries HTTP 500, $path. Повторите действие позже. Ответ: " + "x".repeat(500),
            failure(500, """{"detail":"${"x".repeat(600)}"}"""))
    }

    @Test
    fun metaNamesAcceptStringsObjectsAndKeys() {
        // skus lose blanks and duplicates; meta names come as strings, as objects whose blank key
        // falls to name or to type, or as keys of an object, while a plain string gives an empty
        // set.
        val orders = answering(200, """{"orders":[
            {"id":1,"skus":["a"," ","a"],"requiredMeta":["sgtin"," "]},
            {"id":2,"requiredMeta":[{"key":"","name":"imei"},{"type":"uin"}],"optionalMeta":{"sgtin":{},"gtin":{}}},
            {"id":3,"requiredMeta":"sgtin"}]}""") { WbApi("t").newOrders() }
        assertEquals(setOf("a"), orders[0].skus)
        assertEquals(setOf("sgtin"), orders[0].requiredMeta)
        assertEquals(setOf("imei", "uin"), orders[1].requiredMeta)
        assertEquals(setOf("sgtin", "gtin"), orders[1].optionalMeta)
        assertEquals(emptySet<String>(), orders[2].requiredMeta)
        // An order with no title gets the fallback title.
        assertEquals("Товар WB 0", orders[2].title)
    }

    @Test
    fun sellerIdFallsBackFromSidToIdToSupplierIdToTheTokenDigest() {
        // A blank sid falls to id; with neither sid nor id, the number supplierId 7 becomes "7".
        assertEquals("5", answering(200, """{"sid":"","id":"5","supplierId":7}""") { WbApi("t").seller() }.id)
        assertEquals("7", answering(200, """{"supplierId":7,"companyName":"C"}""") { WbApi("t").seller() }.id)
        // The expected id is the first 8 bytes of the token's SHA-256, as 16 hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest("t".toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        // A blank name falls back to companyName, and inn is kept.
        val seller = answering(200, """{"name":"","companyName":"C","inn":"1"}""") { WbApi("t").seller() }
        assertEquals(WbSeller(digest, "C", "1"), seller)
        // An empty object gives the default cabinet name.
        assertEquals("Кабинет Wildberries", answering(200, "{}") { WbApi("t").seller() }.name)
    }
}
