/*
 * Holds ready-made composable lambdas for the sensors screen: tab icons and labels,
 * north-reference toggles, a centered-target banner, a status label and the inner content of
 * several buttons. Each lambda is stored once as a val in a nested object, so callers reuse one
 * instance instead of building a new lambda each time they recompose. Lambdas typed with a
 * RowScope receiver can only be invoked inside a Row scope, such as a Material button's content
 * slot. The others take no receiver and fit any composable slot. Nothing here holds state, so the
 * pieces may be used in any order.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.TacticalCyan

/**
 * Internal visibility limits these lambdas to this module, and the nested object keeps the
 * sensors-screen set apart from any other screen's pieces.
 */
internal object ComposableSingletons {
    /**
     * Because this is an object, each val is created once, on first access, and then shared by
     * every caller.
     */
    object SensorsScreen {
        // Hoisted small icon blocks
        internal val compassTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Explore, contentDescription = null, modifier = Modifier.size(16.dp)) }
        /**
         * The tab icons use a null contentDescription, so accessibility services treat them as
         * decorative and rely on the tab's text label instead.
         */
        internal val metalTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp)) }
        internal val altimeterTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Speed, contentDescription = null, modifier = Modifier.size(16.dp)) }
        internal val biometricsTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Favorite, contentDescription = null, modifier = Modifier.size(16.dp)) }
        /**
         * The north-reference icons are 14dp, smaller than the 16dp tab icons. The magnetic icon
         * reuses the same Explore glyph as the compass tab.
         */
        internal val magneticNorthIcon: @Composable () -> Unit = { Icon(Icons.Default.Explore, contentDescription = null, modifier = Modifier.size(14.dp)) }
        internal val trueNorthIcon: @Composable () -> Unit = { Icon(Icons.Default.Navigation, contentDescription = null, modifier = Modifier.size(14.dp)) }
        /**
         * Unlike the decorative icons above, this one carries a description, so screen readers
         * announce it as "Copy Coordinates".
         */
        internal val copyCoordinatesIcon: @Composable () -> Unit = { Icon(Icons.Default.ContentCopy, contentDescription = "Copy Coordinates", modifier = Modifier.size(16.dp)) }

        // Hoisted target-centered feedback row
        internal val targetCenteredBanner: @Composable () -> Unit = {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and the text share FieldMedicGreen, so the whole row reads as one
                // confirmation color.
                Icon(
                    imageVector = Icons.Default.GpsFixed,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = FieldMedicGreen
                )
                // The 6dp gap separates the glyph from the text. Because the Row centers its
                // children vertically, the 16dp icon lines up with the smaller label text.
                Spacer(modifier = Modifier.width(6.dp))
                // The copy call keeps the theme's labelSmall size and spacing and overrides only
                // the weight. MaterialTheme is read when the lambda runs, so the style follows
                // whatever theme wraps the call site.
                Text(
                    text = "TARGET CENTERED DIRECTLY OVER SENSOR",
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = FieldMedicGreen
                )
            }
        }

        // Hoisted action buttons content blocks
        internal val resetPeakButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(4.dp))
            Text("RESET PEAK", fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        /**
         * This uses the same layout as the reset-peak content: a 14dp icon, a 4dp gap and 10sp
         * bold text. Because no tint or color is set, it takes the content color of the enclosing
         * button.
         */
        internal val tareButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(4.dp))
            Text("TARE / ZERO", fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        /**
         * This button is slightly more compact than the others, with a 13dp icon and a 3dp gap. It
         * sets TacticalCyan on both the icon and the text, so it does not use the enclosing
         * button's content color.
         */
        internal val altimeterResetButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(13.dp), tint = TacticalCyan)
            Spacer(modifier = Modifier.width(3.dp))
            Text("RESET", color = TacticalCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        /**
         * TacticalCyan is set on both the icon and the text, matching the altimeter reset content.
         */
        internal val calibrateToGpsButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(14.dp), tint = TacticalCyan)
            Spacer(modifier = Modifier.width(4.dp))
            Text("CALIBRATE TO GPS", color = TacticalCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }

        // Hoisted pulse button layout sub-contents
        internal val stopPulseScanButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Stop, contentDescription = null)
            Spacer(modifier = Modifier.width(6.dp))
            Text("STOP PULSE SCAN", fontWeight = FontWeight.Bold)
        }
        /**
         * Setting softWrap to false and maxLines to 1 keeps the caption on a single line. Only the
         * icon is tinted red; the text uses the button's content color with a Black-weight
         * titleMedium style.
         */
        internal val startPulseScanButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Favorite, contentDescription = null, modifier = Modifier.size(20.dp), tint = EmergencyDistressRed)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "START PULSE SCAN",
                softWrap = false,
                maxLines = 1,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp
                )
            )
        }

        // Hoisted custom READY status label composable
        internal val readyLabel: @Composable () -> Unit = {
            Text(
                "READY",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                color = FieldMedicGreen
            )
        }

        // Hoisted reset icon for the trek counter
        internal val resetTrekCounterIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Refresh,
                contentDescription = "Reset Trek Counter",
                tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        /**
         * Tab labels use 11sp plain text. The magnetic and true-north labels below add bold
         * weight.
         */
        internal val compassTabLabel: @Composable () -> Unit = { Text("Compass", fontSize = 11.sp) }
        internal val magneticNorthLabel: @Composable () -> Unit = { Text("Magnetic", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        internal val trueNorthLabel: @Composable () -> Unit = { Text("True North", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        internal val metalTabLabel: @Composable () -> Unit = { Text("Metal", fontSize = 11.sp) }
        internal val biometricsTabLabel: @Composable () -> Unit = { Text("Biometrics", fontSize = 11.sp) }
        /**
         * Unlike the other labels, this one has a RowScope receiver, so it must be placed in a
         * Row-scoped slot such as a button's content.
         */
        internal val turnOnSimulationLabel: @Composable RowScope.() -> Unit = { Text("TURN ON", style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black)) }
        internal val altimeterTabLabel: @Composable () -> Unit = { Text("Altimeter", fontSize = 11.sp) }
    }
}
