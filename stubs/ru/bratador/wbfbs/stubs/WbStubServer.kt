// Stand-in, not the app's code: a small local server for the outside servers that the app calls,
// the Wildberries common and marketplace APIs and the license server. It works on its own data
// (stubs/wb-shop.json: shops with their API tokens, new orders and supplies), keeps what the app
// does to it in memory, and refuses every license check. Start: main(port) or WbStubServer().start().
package ru.bratador.wbfbs.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class WbStubServer(data: File = File("stubs/wb-shop.json")) {
    class Shop(val token: String, val info: JSONObject, val newOrders: MutableList<JSONObject>, val supplies: MutableList<JSONObject>) {
        val supplyOrders = mutableMapOf<String, MutableList<Long>>()
        val marks = mutableMapOf<Long, MutableList<String>>()
    }

    val shops: List<Shop> = JSONObject(data.readText()).getJSONArray("shops").let { array ->
        List(array.length()) { index ->
            val shop = array.getJSONObject(index)
            Shop(shop.getString("token"), shop, objects(shop.getJSONArray("orders")), objects(shop.getJSONArray("supplies")))
        }
    }
    val revokedTokens = mutableSetOf<String>()
    private var nextSupply = 2000
    /** Set by a caller to have WB answer with a blank 1×1 sticker. */
    var blankStickers = false
    private val server = HttpServer.create()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(port: Int = 0): WbStubServer {
        server.bind(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> synchronized(this) { try { handle(exchange) } finally { exchange.close() } } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    fun shop(token: String) = shops.first { it.token == token }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject)
        if (path == "/fbs-api/v1/license/check") {
            return send(exchange, 200, JSONObject().put("status", "expired").put("expires_at", "2020-01-01T00:00:00Z"))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")
        val shop = shops.firstOrNull { it.token == token && token !in revokedTokens }
            ?: return send(exchange, 401, JSONObject().put("title", "unauthorized").put("detail", "token $token is not valid"))
        val supplyOrders = Regex("/api/marketplace/v3/supplies/([^/]+)/orders").matchEntire(path)
        val meta = Regex("/api/v3/orders/(\\d+)/meta/sgtin").matchEntire(path)
        when {
            method == "GET" && path == "/api/v1/seller-info" ->
                send(exchange, 200, JSONObject().put("sid", shop.info.getString("sid")).put("tradeMark", shop.info.getString("tradeMark")).put("inn", shop.info.getString("inn")))
            method == "GET" && path == "/api/v3/orders/new" -> send(exchange, 200, JSONObject().put("orders", JSONArray(shop.newOrders)))
            method == "GET" && path == "/api/v3/supplies" -> send(exchange, 200, JSONObject().put("next", 0).put("supplies", JSONArray(shop.supplies)))
            method == "POST" && path == "/api/v3/supplies" -> {
                val id = "WB-GI-${nextSupply++}"
                shop.supplies += JSONObject().put("id", id).put("name", body.optString("name")).put("done", false)
                    .put("createdAt", java.time.Instant.now().toString())
                send(exchange, 201, JSONObject().put("id", id))
            }
            method == "PATCH" && supplyOrders != null -> {
                val supplyId = supplyOrders.groupValues[1]
                if (shop.supplies.none { it.getString("id") == supplyId && !it.getBoolean("done") }) {
                    return send(exchange, 404, JSONObject().put("detail", "supply $supplyId not found"))
                }
                val ids = body.getJSONArray("orders").let { array -> List(array.length()) { array.getLong(it) } }
                if (ids.any { id -> shop.newOrders.none { it.getLong("id") == id } }) {
                    return send(exchange, 409, JSONObject().put("detail", "order is not in status new"))
                }
                shop.newOrders.removeAll { it.getLong("id") in ids }
                shop.supplyOrders.getOrPut(supplyId) { mutableListOf() } += ids
                send(exchange, 204, null)
            }
            method == "PUT" && meta != null -> {
                val sgtins = body.getJSONArray("sgtins")
                shop.marks.getOrPut(meta.groupValues[1].toLong()) { mutableListOf() } += List(sgtins.length()) { sgtins.getString(it) }
                send(exchange, 204, null)
            }
            method == "POST" && path == "/api/v3/orders/stickers" -> {
                val ids = body.getJSONArray("orders")
                val stickers = JSONArray()
                for (index in 0 until ids.length()) {
                    stickers.put(JSONObject().put("orderId", ids.getLong(index)).put("file", Base64.getEncoder().encodeToString(sticker(ids.getLong(index)))))
                }
                send(exchange, 200, JSONObject().put("stickers", stickers))
            }
            else -> send(exchange, 404, JSONObject().put("detail", "no such path"))
        }
    }

    /** A 58×40 mm sticker at 10 px per mm, with the order id written large. */
    private fun sticker(orderId: Long): ByteArray {
        if (blankStickers) return ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY), "png", it) }.toByteArray()
        val image = BufferedImage(580, 400, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, 580, 400)
        graphics.color = Color.BLACK
        graphics.font = Font(Font.SANS_SERIF, Font.BOLD, 72)
        graphics.drawString(orderId.toString(), 40, 220)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject?) {
        val bytes = json?.toString()?.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun objects(array: JSONArray) = MutableList(array.length()) { array.getJSONObject(it) }
}

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val stub = WbStubServer().start(args.firstOrNull()?.toInt() ?: 8089)
    println("WB and license stand-in at ${stub.url}")
}
