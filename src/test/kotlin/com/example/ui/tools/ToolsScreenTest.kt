/*
 * Walks the Tools tab in one flow: search text and then a category chip narrow the grid, and two
 * tools are opened and left again. One is left through the on-screen Back button and one through
 * the system back dispatcher. After both returns, the Chance & RNG chip still filters the grid,
 * since Counter stays hidden.
 */
package com.example.ui.tools

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.AppLaunchRule
import com.example.MainActivity
import com.example.continueTrial
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ToolsScreenTest {
    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun searchAndChipsFilterTheGridAndToolsOpenAndGoBack() {
        compose.continueTrial()
        compose.onNodeWithTag("nav_tools").performClick()
        // The tab's only editable node is the search field, so it is found by its set-text action
        // alone.
        compose.onNode(hasSetTextAction()).performTextInput("level")
        compose.onNodeWithText("Bubble Level").assertExists()
        compose.onNodeWithText("Counter").assertDoesNotExist()
        compose.onNodeWithContentDescription("Clear").performClick()

        compose.onNodeWithText("Chance & RNG").performClick()
        compose.onNodeWithText("Counter").assertDoesNotExist()
        compose.onNodeWithText("Flip a Coin").performClick()
        compose.onNodeWithText("FLIP A COIN").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        compose.onNodeWithText("Dice & RNG").performClick()
        compose.onNodeWithText("DICE & RNG").assertExists()
        // The dispatcher is called through runOnUiThread because back handling runs on the main
        // thread. This covers the system back path, not only the toolbar button.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("DICE & RNG").assertDoesNotExist()
        compose.onNodeWithText("Flip a Coin").assertExists()
        compose.onNodeWithText("Counter").assertDoesNotExist()
    }
}
