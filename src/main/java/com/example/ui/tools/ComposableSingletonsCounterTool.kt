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

/**
 * Each lambda captures no state, so one instance per property is shared by every caller rather
 * than rebuilt on each recomposition.
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsCounterToolKt {
  /**
   * "Back" is the content description read by accessibility services, not visible text.
   */
  internal var `lambda$1178029124`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SurvivalAmber)
    }
    private set

  internal var `lambda$805444597`: @Composable () -> Unit = {
      Icon(Icons.Default.Refresh, "Reset", tint = EmergencyDistressRed)
    }
    private set

  /**
   * The RowScope receiver means this lambda can only be invoked inside row-scoped content.
   */
  internal var `lambda$1954344905`: @Composable RowScope.() -> Unit = {
      Text("RESET", color = EmergencyDistressRed, fontWeight = FontWeight.Bold)
    }
    private set

  internal var `lambda$-613477429`: @Composable RowScope.() -> Unit = {
      Text("CANCEL", color = Color.LightGray)
    }
    private set

  internal var `lambda$-129705392`: @Composable () -> Unit = {
      Text("RESET COUNTER", color = Color.White, fontFamily = FontFamily.Monospace)
    }
    private set

  internal var `lambda$-1365594574`: @Composable RowScope.() -> Unit = {
      Text("SAVE", color = SurvivalAmber, fontWeight = FontWeight.Bold)
    }
    private set

  internal var `lambda$563337652`: @Composable RowScope.() -> Unit = {
      Text("REMOVE GOAL", color = Color.Gray)
    }
    private set

  internal var `lambda$1611797241`: @Composable () -> Unit = {
      Text("SET TARGET GOAL", color = Color.White, fontFamily = FontFamily.Monospace)
    }
    private set
}
