/*
 * Launches MainActivity on a fresh install with the LicenseServerStub running. It prints every
 * text in the semantics tree to standard output and renders the decor view to a PNG. The launch
 * rule runs first, so the server property is set before the activity starts.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: runs MainActivity under Robolectric with the licence-server
 * stand-in from stubs/ running, prints the texts on the screen and saves target/start-screen.png.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0) val launch = AppLaunchRule(trialDaysLeft = null, standIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("Licence server: ${System.getProperty("license.server.url")}")
        println("--- Screen texts ---")
        // The unmerged tree keeps each node's own text, so every string prints once in tree order
        // instead of being folded into a clickable parent.
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val png = File("target/start-screen.png")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode makes draw paint real pixels into the ARGB bitmap.
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /**
     * Walks the tree depth-first, parent before children; Text holds a list of strings, while
     * EditableText holds a single value.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
