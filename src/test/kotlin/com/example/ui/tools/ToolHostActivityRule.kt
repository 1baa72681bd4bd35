package com.example.ui.tools

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The compose rule hosts the tool in a bare ComponentActivity that the app manifest does not
 * list; this tells Robolectric about it. Order it before the compose rule.
 */
class ToolHostActivityRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
