/*
 * Holds an update check's details; hasUpdate is a stored flag, not derived from the version
 * strings.
 */
package com.example.license

data class UpdateInfo(
    val appName: String,
    val latestVersion: String,
    val currentVersion: String,
    val minRequirements: String,
    val downloadUrl: String,
    val fileSize: String,
    val features: String,
    val hasUpdate: Boolean
)
