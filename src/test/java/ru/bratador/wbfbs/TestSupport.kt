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
 * A process has one Application on a device, but this host makes one per test, while the view-model
 * factory keeps the first in a static field: this rule, ordered before the activity's, drops it.
 */
class FreshApp : org.junit.rules.TestWatcher() {
    override fun starting(description: org.junit.runner.Description) {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
