package com.example.ui.tools

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

typealias ToolRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/**
 * The compose rule hosts the content in a ComponentActivity that the app manifest does not list;
 * Robolectric is told about it before the rule launches it.
 */
fun toolComposeRule(): Pair<RuleChain, ToolRule> {
    val compose = createAndroidComposeRule<ComponentActivity>()
    val register = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    return RuleChain.outerRule(register).around(compose) to compose
}

/**
 * Whether the node is drawn with some pixel of this colour (needs native graphics). The window is
 * drawn straight to a bitmap, as captureToImage waits for frames Robolectric never shows.
 */
fun ToolRule.drawsColour(node: SemanticsNodeInteraction, colour: Color): Boolean {
    val b = node.fetchSemanticsNode().boundsInWindow
    val root = activity.window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    return (b.left.toInt() until b.right.toInt()).any { x ->
        (b.top.toInt() until b.bottom.toInt()).any { y ->
            val c = Color(bmp.getPixel(x, y))
            abs(c.red - colour.red) + abs(c.green - colour.green) + abs(c.blue - colour.blue) < 0.1f
        }
    }
}
