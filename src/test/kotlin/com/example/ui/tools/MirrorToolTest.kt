/*
 * Holds the CameraX setup and the PreviewView search that the camera tool tests share, and tests
 * the Mirror tool. Enabling the camera asks for CAMERA alone and ends on the unavailable message.
 * Flip mirrors the preview by negating its scaleX. configureCameraX is called in @Before so
 * ProcessCameraProvider has a configuration before the tool asks for one.
 */
package com.example.ui.tools

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.AppLaunchRule
import com.example.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// CameraX finds camera-camera2 through the library manifests, which this build does not merge, so
// the tests set it up, once per sandbox. Robolectric has no cameras: binding then fails.
private val cameraX by lazy { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }

/**
 * Reading the lazy value runs configureInstance on the first call only; later calls in the same
 * sandbox just return it.
 */
fun configureCameraX() = cameraX

/** The PreviewView an open camera tool put in the window, or null. */
fun previewViewIn(view: View): PreviewView? = when (view) {
    is PreviewView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { previewViewIn(view.getChildAt(it)) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class MirrorToolTest {

    @get:Rule(order = 0) val launch = AppLaunchRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = configureCameraX()

    @Test
    fun enableCameraAsksForItThenTriesThePreviewAndShowsItsFailure() {
        rule.openTool("Mirror")
        rule.onNodeWithText("ENABLE CAMERA").performClick()
        assertEquals(listOf(Manifest.permission.CAMERA), rule.answerPermissions(allow = true))

        // Robolectric has no camera, so binding fails and the screen says so
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("CAMERA UNAVAILABLE")).fetchSemanticsNodes().isNotEmpty() }
        // Once permission is granted the enable button is gone, even though the camera then fails.
        rule.onNodeWithText("ENABLE CAMERA").assertDoesNotExist()
    }

    @Test
    fun flipTurnsThePreviewAround() {
        rule.openTool("Mirror", allowAtStart = true)
        // runOnIdle lets composition attach the PreviewView before the depth-first search of the
        // decor view; the non-null assertion fails the test if none was added.
        val preview = rule.runOnIdle { previewViewIn(rule.activity.window.decorView)!! }
        // Unflipped, the preview has scaleX 1; each Flip negates it, so a second click returns it
        // to 1.
        assertEquals(1f, preview.scaleX)

        rule.onNodeWithContentDescription("Flip").performClick()
        rule.runOnIdle { assertEquals(-1f, preview.scaleX) }
        rule.onNodeWithContentDescription("Flip").performClick()
        rule.runOnIdle { assertEquals(1f, preview.scaleX) }
    }
}
