package ru.bratador.wbfbs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot

/** Every text on the screen, top to bottom, one a line. */
fun screenText(rule: AndroidComposeTestRule<*, *>): String {
    val lines = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.children.forEach(::walk)
    }
    walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return lines.joinToString("\n")
}

/**
 * Makes the host behave as a device before the activity starts. A process has one Application on a
 * device, but this host makes one per test, while the view-model factory keeps the first in a static
 * field: it is dropped. Android's HttpURLConnection is OkHttp's, which, unlike the JDK's, sends PATCH.
 */
class FreshApp : org.junit.rules.TestWatcher() {
    override fun starting(description: org.junit.runner.Description) {
        if (!okHttpInstalled) {
            runCatching { java.net.URL.setURLStreamHandlerFactory(com.squareup.okhttp.OkUrlFactory(com.squareup.okhttp.OkHttpClient())) }
            okHttpInstalled = true
        }
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

private var okHttpInstalled = false

/** The stand-in of WB and of the license server, fresh for each test, with the app pointed at it. */
class StubServers : org.junit.rules.ExternalResource() {
    lateinit var stub: ru.bratador.wbfbs.stubs.WbStubServer

    override fun before() {
        stub = ru.bratador.wbfbs.stubs.WbStubServer().start()
        listOf("wbfbs.wb.common", "wbfbs.wb.marketplace", "wbfbs.license").forEach { System.setProperty(it, stub.url) }
    }

    override fun after() = stub.stop()
}
