/*
 * A started service that gates onStartCommand, which is final: a command whose caller fails
 * permissionChecker stops the service for that start id, while other commands go to
 * onSecureStartCommand.
 */
package com.facebook.secure.ktx.service

import android.app.Service
import android.content.Intent
import com.facebook.secure.policy.Check

/**
 * A started service that runs only commands whose caller passes [permissionChecker]; others are
 * dropped.
 */
abstract class SecureLifecycleServiceWithSwitchOff : Service() {
    abstract val permissionChecker: Check

    abstract fun onSecureStartCommand(intent: Intent?, flags: Int, startId: Int): Int

    final override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service serves as both context and sender, the intent as extras, and no reporter is
        // given.
        if (!permissionChecker.check(this, this, intent, null)) {
            // stopSelf(startId) stops the service only if no later start has arrived, and
            // START_NOT_STICKY keeps a dropped command from being restarted.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        return onSecureStartCommand(intent, flags, startId)
    }
}
