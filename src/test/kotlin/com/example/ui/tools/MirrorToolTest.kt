package com.example.ui.tools

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// CameraX finds camera-camera2 through the library manifests, which this build does not merge, so
// the tests set it up, once per sandbox. Robolectric has no cameras: binding then fails.
private val cameraX by lazy { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }

fun configureCameraX() = cameraX

/** The PreviewView an open camera tool put in the window, or null. */
fun previewViewIn(view: View): PreviewView? = when (view) {
    is PreviewView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { previewViewIn(view.getChildAt(it)) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class MirrorToolTest {

    @get:Rule(order = 0)
    val host = ToolHostActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() = configureCameraX()

    @Test
    fun enableCameraAsksForItThenTriesThePreviewAndShowsItsFailure() {
        rule.setContent { MirrorTool(onBack = {}) }
        rule.onNodeWithText("ENABLE CAMERA").performClick()

        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )

        // Robolectric has no camera, so binding fails and the screen says so
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("CAMERA UNAVAILABLE")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("ENABLE CAMERA").assertDoesNotExist()
    }

    @Test
    fun flipTurnsThePreviewAround() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.setContent { MirrorTool(onBack = {}) }
        val preview = rule.runOnIdle { previewViewIn(rule.activity.window.decorView)!! }
        assertEquals(1f, preview.scaleX)

        rule.onNodeWithContentDescription("Flip").performClick()
        rule.runOnIdle { assertEquals(-1f, preview.scaleX) }
        rule.onNodeWithContentDescription("Flip").performClick()
        rule.runOnIdle { assertEquals(1f, preview.scaleX) }
    }
}
