/*
 * Holds the fixed icon and label composables for a dice roll screen: an amber back arrow, 16 dp
 * minus and plus icons, and MIN and MAX texts. Each lambda is created once with the object, and
 * only this object can reassign it.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.SurvivalAmber

object ComposableSingletonsDiceRollToolKt {
  internal var backIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SurvivalAmber)
    }
    private set

  /**
   * A null content description gives screen readers no label from this icon itself.
   */
  internal var removeIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Remove, null, Modifier.size(16.dp), Color.LightGray)
    }
    private set

  internal var addIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Add, null, Modifier.size(16.dp), Color.LightGray)
    }
    private set

  /**
   * With no color or style given, the text takes the current content color and text style of
   * wherever it is placed.
   */
  internal var minLabel: @Composable () -> Unit = {
      Text("MIN")
    }
    private set

  internal var maxLabel: @Composable () -> Unit = {
      Text("MAX")
    }
    private set
}
