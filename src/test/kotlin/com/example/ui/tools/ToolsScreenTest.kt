package com.example.ui.tools

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.viewmodel.SurvivalViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ToolsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The compose rule hosts the screen in a ComponentActivity the app manifest does not list.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun searchAndChipsFilterTheGridAndToolsOpenAndGoBack() {
        compose.setContent { ToolsScreen(viewModel = SurvivalViewModel(compose.activity.application)) }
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
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("DICE & RNG").assertDoesNotExist()
        compose.onNodeWithText("Flip a Coin").assertExists()
        compose.onNodeWithText("Counter").assertDoesNotExist()
    }
}
