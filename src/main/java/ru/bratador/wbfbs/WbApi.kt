/*
 * Wraps the Wildberries seller HTTP APIs behind one token. Each public method builds its JSON
 * body, sends it through request, and maps the JSON reply into WbSeller, WbOrder, WbSupply or raw
 * PNG bytes. request picks the server, sends the token, and turns any non-2xx status into an
 * IllegalStateException whose Russian message carries a short, token-masked reason. The class
 * keeps no state besides the token, so calls need no fixed order.
 */
package ru.bratador.wbfbs

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class WbApi(private val token: String) {
    private fun request(method: String, base: String, path: String, body: JSONObject? = null): String {
        // The gate check comes before any URL is built, so nothing is opened if it throws.
        DemoNetworkGate.requireLive()
        // A setting may point each WB base at another server: wbfbs.wb.common, wbfbs.wb.marketplace.
        val setting = if (base == "https://common-api.wildberries.ru") "wbfbs.wb.common" else "wbfbs.wb.marketplace"
        // getProperty falls back to the real base; path is appended verbatim, so it must start
        // with a slash and carry its own query.
        val connection = URL(System.getProperty(setting, base) + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        // A 3xx is not followed and lands in the error branch below.
        connection.instanceFollowRedirects = false
        // The token is sent as-is, with no scheme prefix.
        connection.setRequestProperty("Authorization", token)
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        // errorStream can be null when there is no body; the null-safe read then yields an empty
        // string.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        // A 2xx may return empty text, which the JSONObject parsing in callers rejects with an
        // exception.
        if (code in 200..299) return text
        // Tries detail, then message, then error; a non-JSON body makes parsing throw, and
        // runCatching turns that into null. For example, {"message":"bad"} gives "bad". The token
        // is masked and the text is capped at 500 characters.
        val detail = runCatching { JSONObject(text).optString("detail").ifBlank { JSONObject(text).optString("message") }.ifBlank { JSONObject(text).optString("error") } }
            .getOrNull()?.replace(token, "[скрыто]")?.take(500)
        val cause = when (code) {
            401, 403 -> "Проверьте токен и права категории «Маркетплейс»."
            409 -> "Wildberries не разрешил операцию в текущем статусе задания или поставки."
            429 -> "Превышен лимит запросов Wildberries. Повторите позже."
            else -> "Повторите действие позже."
        }
        val responseText = detail?.takeIf { it.isNotBlank() }?.let { " Ответ: $it" }.orEmpty()
        // Example message: "Wildberries HTTP 429, /api/v3/orders/new. Превышен лимит… Ответ: …".
        error("Wildberries HTTP $code, $path. $cause$responseText")
    }

    private fun marketplace(method: String, path: String, body: JSONObject? = null) =
        request(method, "https://marketplace-api.wildberries.ru", path, body)

    fun seller(): WbSeller {
        // opt(...).toString() lets a numeric id become text. The fallback takes 8 SHA-256 bytes as
        // 16 hex characters, so the same token always gives the same id.
        val info = JSONObject(request("GET", "https://common-api.wildberries.ru", "/api/v1/seller-info"))
        // Without a seller id in the response, derive a stable one from the token hash
        val sid = listOf("sid", "id", "supplierId").asSequence()
            .map { info.opt(it)?.toString().orEmpty() }
            .firstOrNull { it.isNotBlank() }
            ?: MessageDigest.getInstance("SHA-256")
                .digest(token.toByteArray(Charsets.UTF_8))
                .take(8)
                .joinToString("") { "%02x".format(it) }
        return WbSeller(
            id = sid,
            name = listOf("tradeMark", "name", "companyName").asSequence()
                .map { info.optString(it) }.firstOrNull { it.isNotBlank() } ?: "Кабинет Wildberries",
            inn = info.optString("inn")
        )
    }

    fun newOrders(): List<WbOrder> {
        // A missing orders array gives an empty list. A missing id makes getLong throw, while
        // other absent fields default to "" or 0, and createdAt becomes null.
        val array = JSONObject(marketplace("GET", "/api/v3/orders/new")).optJSONArray("orders") ?: JSONArray()
        return List(array.length()) { index ->
            val o = array.getJSONObject(index)
            WbOrder(
                id = o.getLong("id"),
                article = o.optString("article"),
                nmId = o.optLong("nmId"),
                chrtId = o.optLong("chrtId"),
                skus = strings(o.optJSONArray("skus")),
                createdAt = o.optString("createdAt").takeIf { it.isNotBlank() },
                requiredMeta = metaNames(o, "requiredMeta"),
                optionalMeta = metaNames(o, "optionalMeta")
            )
        }
    }

    fun supplies(): List<WbSupply> {
        // Only one page is read (limit 1000, next 0); later pages are never requested.
        val array = JSONObject(marketplace("GET", "/api/v3/supplies?limit=1000&next=0")).optJSONArray("supplies") ?: JSONArray()
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            WbSupply(item.getString("id"), item.optString("name"), item.optBoolean("done"),
                item.optString("createdAt").takeIf { it.isNotBlank() })
        }
    }

    fun createSupply(name: String): WbSupply {
        val response = JSONObject(marketplace("POST", "/api/v3/supplies", JSONObject().put("name", name)))
        // Only id is read from the reply; the name echoes the argument.
        return WbSupply(response.getString("id"), name, false, null)
    }

    fun addOrderToSupply(supplyId: String, orderId: Long) {
        // Sends a one-element orders array and ignores the response body.
        marketplace("PATCH", "/api/marketplace/v3/supplies/$supplyId/orders", JSONObject().put("orders", JSONArray().put(orderId)))
    }

    fun attachKiz(orderId: Long, raw: String) {
        marketplace("PUT", "/api/v3/orders/$orderId/meta/sgtin", JSONObject().put("sgtins", JSONArray().put(raw)))
    }

    fun stickerPng(orderId: Long): ByteArray {
        val body = JSONObject().put("orders", JSONArray().put(orderId))
        // Asks for a 58×40 PNG and uses only the first sticker, whose file field is
        // Base64-decoded.
        val sticker = JSONObject(marketplace("POST", "/api/v3/orders/stickers?type=png&width=58&height=40", body))
            .optJSONArray("stickers")?.optJSONObject(0)
            ?: error("Wildberries не вернул стикер задания.")
        val content = sticker.optString("file")
        if (content.isBlank()) error("Wildberries вернул пустой файл стикера.")
        return Base64.decode(content, Base64.DEFAULT)
    }

    /**
     * A null array gives an empty set. The !! only runs when the length came from a non-null
     * array. Blank entries are dropped and duplicates collapse.
     */
    private fun strings(array: JSONArray?): Set<String> = buildSet {
        for (index in 0 until (array?.length() ?: 0)) array!!.optString(index).takeIf(String::isNotBlank)?.let(::add)
    }
    /**
     * ["imei", {"name":"uin"}] gives {imei, uin}, {"imei":{}} gives {imei}, and a missing key
     * gives an empty set.
     */
    private fun metaNames(order: JSONObject, key: String): Set<String> = when (val value = order.opt(key)) {
        is JSONArray -> buildSet { for (i in 0 until value.length()) {
            val item = value.opt(i)
            when (item) {
                is String -> item.takeIf { it.isNotBlank() }?.let(::add)
                is JSONObject -> listOf("key", "name", "type").asSequence()
                    .map { item.optString(it) }
                    .firstOrNull { it.isNotBlank() }?.let(::add)
            }
        } }
        is JSONObject -> value.keys().asSequence().toSet()
        else -> emptySet()
    }
}
