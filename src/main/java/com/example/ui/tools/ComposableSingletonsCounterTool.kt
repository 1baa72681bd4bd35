/*
 * Holds the fixed icon and text composables for a counter screen: a back arrow, a reset icon,
 * button labels and two dialog titles. Each lambda is built once when the object initializes, so
 * every read returns the same instance. The private setters mean only this object can replace
 * them.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.SurvivalAmber

object ComposableSingletonsCounterToolKt {
  internal var backIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SurvivalAmber)
    }
    private set

  /**
   * A red tint, shared with the RESET label, sets the reset action apart from the amber back and
   * save controls.
   */
  internal var resetIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Refresh, "Reset", tint = EmergencyDistressRed)
    }
    private set

  /**
   * The RowScope receiver gives this lambda the shape of a Material 3 button content slot, so it
   * can be passed straight to a TextButton.
   */
  internal var resetLabel: @Composable RowScope.() -> Unit = {
      Text("RESET", color = EmergencyDistressRed, fontWeight = FontWeight.Bold)
    }
    private set

  internal var cancelLabel: @Composable RowScope.() -> Unit = {
      Text("CANCEL", color = Color.LightGray)
    }
    private set

  /**
   * The titles take no receiver, so they fit a plain composable slot such as a dialog title.
   * Monospace sets them apart from the bold button labels.
   */
  internal var resetCounterTitle: @Composable () -> Unit = {
      Text("RESET COUNTER", color = Color.White, fontFamily = FontFamily.Monospace)
    }
    private set

  internal var saveLabel: @Composable RowScope.() -> Unit = {
      Text("SAVE", color = SurvivalAmber, fontWeight = FontWeight.Bold)
    }
    private set

  internal var removeGoalLabel: @Composable RowScope.() -> Unit = {
      Text("REMOVE GOAL", color = Color.Gray)
    }
    private set

  internal var setTargetGoalTitle: @Composable () -> Unit = {
      Text("SET TARGET GOAL", color = Color.White, fontFamily = FontFamily.Monospace)
    }
    private set
}
