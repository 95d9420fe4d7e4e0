package com.tordevo.shealth

/**
 * Small icons for the sync notification; the platform's sync icon serves as the default.
 */
object NotificationIcons {
    /**
     * A platform drawable, so it resolves without the app shipping its own icon.
     */
    const val DEFAULT = android.R.drawable.stat_notify_sync
}
