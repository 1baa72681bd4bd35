/*
 * Tests the Magnifier tool's camera path and its controls. The first test starts with permissions
 * denied, taps ENABLE CAMERA, grants the single CAMERA request and waits for the failure message,
 * because Robolectric has no camera to bind. The second test grants permissions at start and finds
 * the PreviewView in the window. It then drives the zoom slider, the torch toggle and each colour
 * filter, reading each filter back from the view's layer paint. configureCameraX must run before
 * the activity binds the camera.
 */
package com.example.ui.tools

import android.Manifest
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import com.example.AppLaunchRule
import com.example.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MagnifierToolTest {

    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * configureCameraX configures CameraX only on its first call in a sandbox, so calling it
     * before every test is harmless.
     */
    @Before
    fun setUp() = configureCameraX()

    @Test
    fun enableCameraAsksForItThenTriesThePreviewAndShowsItsFailure() {
        rule.openTool("Magnifier")
        rule.onNodeWithText("ENABLE CAMERA").performClick()
        assertEquals(listOf(Manifest.permission.CAMERA), rule.answerPermissions(allow = true))

        // Binding fails asynchronously, so the test polls for up to ten seconds for the failure
        // text instead of checking at once.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("CAMERA UNAVAILABLE")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("ENABLE CAMERA").assertDoesNotExist()
    }

    /** The colour matrix the preview's layer draws through, or null without one. */
    private fun filterOf(view: View): FloatArray? =
        (ReflectionHelpers.getField<Paint?>(view, "mLayerPaint")?.colorFilter as? ColorMatrixColorFilter)
            ?.let { filter -> ColorMatrix().also { filter.getColorMatrix(it) }.array }

    @Test
    fun zoomTorchAndColourFilters() {
        rule.openTool("Magnifier", allowAtStart = true)
        val preview = rule.runOnIdle { previewViewIn(rule.activity.window.decorView)!! }

        // The zoom slider is the only node with a SetProgress action. Setting it to 4 must show
        // the label formatted the same way, 4.0x in an English locale.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        rule.onNodeWithText("%.1fx".format(4f)).assertExists()

        rule.onNodeWithContentDescription("Torch").assertIsOff().performClick()
        rule.onNodeWithContentDescription("Torch").assertIsOn()

        rule.onNodeWithText("Invert").performClick()
        // Invert puts −1 as the red row's red weight.
        rule.runOnIdle { assertEquals(-1f, filterOf(preview)!![0]) }
        rule.onNodeWithText("B&W").performClick()
        // Greyscale gives the same red weight in the red, green and blue rows.
        rule.runOnIdle { filterOf(preview)!!.let { m -> assertEquals(m[0], m[5]); assertEquals(m[5], m[10]) } }
        rule.onNodeWithText("Red").performClick()
        // The Red filter zeroes the green and blue rows, so entries 5 to 14 sum to 0.
        rule.runOnIdle { filterOf(preview)!!.let { m -> assertEquals(0f, m.sliceArray(5..14).sum()) } }
        rule.onNodeWithText("Normal").performClick()
        // Without a layer the layer paint, and so its filter, is not used
        rule.runOnIdle { assertEquals(View.LAYER_TYPE_NONE, preview.layerType) }
    }
}
