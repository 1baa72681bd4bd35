/*
 * Test helpers shared by the tool tests, written as extensions on the compose rule for
 * MainActivity. openTool follows the launch path: it answers the start-up permission request with
 * answerPermissions, passes the trial reminder, then moves to the Tools tab and the tool.
 * answerPermissions stands in for the system permission dialog by taking the pending permission
 * activity and sending back a result. drawsColour renders the window and scans a node's bounds for
 * a colour.
 */
package com.example.ui.tools

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.MainActivity
import com.example.continueTrial
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/**
 * Opens a tool as a user does: answers the permissions the app asks for at start (denies them
 * unless allowAtStart), passes the trial reminder, taps the Tools tab, then the tool's card,
 * scrolled to in the grid (the only vertical list on the tab).
 */
fun AndroidComposeTestRule<*, MainActivity>.openTool(title: String, allowAtStart: Boolean = false) {
    // The start-up request is answered first because an open request would block the tool's own
    // later request.
    answerPermissions(allowAtStart)
    continueTrial()
    onNodeWithTag("nav_tools").performClick()
    // The card may be off screen, so the grid is found as the node with a vertical scroll range
    // and scrolled until a node with the title exists.
    onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(title))
    onNodeWithText(title).performClick()
    waitForIdle()
}

/**
 * Answers the oldest permission request still open, as the user would, allowing or denying all it
 * asks for; returns the permissions asked for. (Android refuses a request while another is open.)
 */
fun AndroidComposeTestRule<*, MainActivity>.answerPermissions(allow: Boolean): List<String> {
    // One permission request must be pending, recorded by Robolectric as an activity started for
    // result; with none, this call fails the test.
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra(NAMES)!!
    // Granting on the shadow application as well makes later permission checks agree with the
    // result sent back.
    if (allow) shadowOf(activity.application).grantPermissions(*names)
    val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    // The reply uses the request's own extras keys, with one result per name, so the app parses it
    // as a real dialog's answer.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, results))
    waitForIdle()
    return names.toList()
}

private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

/**
 * Whether the node is drawn with some pixel of this colour (needs native graphics). The window is
 * drawn straight to a bitmap, as captureToImage waits for frames Robolectric never shows.
 */
fun AndroidComposeTestRule<*, MainActivity>.drawsColour(node: SemanticsNodeInteraction, colour: Color): Boolean {
    // The bounds are in window pixels, so they index the bitmap of the decor view directly.
    val b = node.fetchSemanticsNode().boundsInWindow
    val root = activity.window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    // Every pixel in the bounds is scanned until the first match. The distance is the sum of the
    // absolute red, green and blue differences in 0..1 units, so 0.03 off on each channel (0.09)
    // matches. Alpha is ignored.
    return (b.left.toInt() until b.right.toInt()).any { x ->
        (b.top.toInt() until b.bottom.toInt()).any { y ->
            val c = Color(bmp.getPixel(x, y))
            abs(c.red - colour.red) + abs(c.green - colour.green) + abs(c.blue - colour.blue) < 0.1f
        }
    }
}
