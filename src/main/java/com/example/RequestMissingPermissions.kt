/*
 * Builds the runtime permission list for this device, keeps only the ones not yet granted, and
 * launches one request for those.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

// Requests only those runtime permissions that have not been granted yet.
fun requestMissingPermissions(permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, context: Context) {
    val requiredPermissions = mutableListOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (API 29), so older devices
    // leave it out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        requiredPermissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
    }
    requiredPermissions.add(Manifest.permission.BODY_SENSORS)
    val missing = ArrayList<String>()
    for (p in requiredPermissions) {
        if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) missing.add(p)
    }
    // When everything is already granted no launch happens, so the launcher's result callback is
    // not invoked.
    if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
}
