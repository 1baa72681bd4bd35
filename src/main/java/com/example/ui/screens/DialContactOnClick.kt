package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.manual.EmergencyDispatchContact

/**
 * Opens the dialer pre-filled with the contact's number through an implicit intent.
 */
internal class DialContactOnClick(
    private val contact: EmergencyDispatchContact,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        dial()
    }

    fun dial() {
        // ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
        val intent = Intent(
            Intent.ACTION_DIAL,
            Uri.parse("tel:${contact.dialNumber}"),
        ).apply {
            // The context may not be an Activity, and starting an activity from such a context
            // needs a new task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // Any failure to start the dialer is ignored.
        }
    }
}
