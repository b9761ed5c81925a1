/*
 * Starts MainActivity under Robolectric and checks the welcome screen shown with no cabinet. It
 * then prints every text on the screen.
 */
package ru.bratador.wbfbs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Launches MainActivity as the app starts and prints what the screen shows (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes FreshApp reset the host before rule 1 launches the activity.
     */
    @get:Rule(order = 0)
    val app = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsWelcomeWithoutCabinet() {
        rule.onNodeWithText("WB FBS Сборщик").assertIsDisplayed()
        rule.onNodeWithText("Попробовать без API-ключа").assertIsDisplayed()
        rule.onNodeWithText("Подключить свой магазин").assertIsDisplayed()
        // Prints the screen's texts top to bottom, through screenText.
        println(screenText(rule))
    }
}
