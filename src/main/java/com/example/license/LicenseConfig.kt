package com.example.license

/**
 * Compile-time constants; STORE_URL embeds APP_SLUG, so changing the slug also changes the store
 * link.
 */
object LicenseConfig {
    const val APP_SLUG = "ustbywpm" // Unique product identifier
    const val APP_NAME = "Ultimate Survival Tools"              // Displayed app name
    const val APP_VERSION = "1.0.0"                             // Current app version

    // Licensing server endpoint
    const val SERVER_URL = "https://licensing.example/apps_suite/license.php"
    
    // Store Product Links
    const val STORE_URL = "https://licensing.example/apps_suite/product.php?slug=${APP_SLUG}"
    const val PORTAL_URL = "https://licensing.example/apps_suite/portal.php"
}
