/*
 * Finds the service that answers IACDCService.ACTION_BIND in a package the trusted-caller check
 * accepts, and binds it. bind folds the ServiceConnection callbacks into one function that gets
 * the service or null. It returns a subscription whose disposal unbinds. CompanionLeases takes
 * SDK_VERSION and BIND_TIMEOUT_MS from here and binds afresh for each companion call.
 */
package com.meta.wearable.acdc.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.meta.wearable.acdc.IACDCService
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.log.ACDCLog
import com.meta.wearable.acdc.sdk.service.ACDCTrustedCallerBuilder
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription

/**
 * Finds the companion app's linked-app service and binds it. Only a package that passes the
 * companion signature check is bound, so an app posing as the companion gets no app key.
 */
class ACDCServiceLookup(private val context: Context, private val enableBindImportant: Boolean) {
  companion object {
    private const val TAG = "ACDCServiceLookup"
    /** The SDK version every request to the companion carries. */
    internal const val SDK_VERSION = "1.0"
    /** How long the companion may take to connect before it counts as unreachable. */
    internal const val BIND_TIMEOUT_MS = 5_000L
  }

  /** The trusted companion service, or null when none is installed. */
  fun findService(): ComponentName? {
    val trustedCaller = ACDCTrustedCallerBuilder.buildTrustedCaller(context)
    return context.packageManager
        .queryIntentServices(Intent(IACDCService.ACTION_BIND), 0)
        .mapNotNull { it.serviceInfo }
        .firstOrNull {
          // Takes the first trusted match in the order the package manager lists them. Untrusted
          // entries before it are logged and skipped, and later ones are never checked.
          trustedCaller.isTrusted(context, it.packageName).also { trusted ->
            if (!trusted) ACDCLog.w(TAG, "Not binding untrusted service of ${it.packageName}")
          }
        }
        ?.let { ComponentName(it.packageName, it.name) }
  }

  /**
   * Binds the companion service. [onServiceChanged] gets the service once connected and null when
   * it disconnects or dies. Dispose the subscription to unbind. Null when there is nothing to
   * bind or the bind fails.
   */
  fun bind(onServiceChanged: (IACDCService?) -> Unit): Subscription? {
    val component = findService()
    if (component == null) {
      ACDCLog.w(TAG, "No trusted companion service found")
      return null
    }
    val connection =
        object : ServiceConnection {
          override fun onServiceConnected(name: ComponentName, service: IBinder) {
            ACDCLog.d(TAG, "Connected to $name")
            // Without an executor, these callbacks arrive on the app's main thread.
            onServiceChanged(IACDCService.asInterface(service))
          }

          // Disconnect, a dead binding and a null binding all report null, so the caller has one
          // signal for a lost service.
          override fun onServiceDisconnected(name: ComponentName) {
            ACDCLog.i(TAG, "Disconnected from $name")
            onServiceChanged(null)
          }

          override fun onBindingDied(name: ComponentName) {
            ACDCLog.i(TAG, "Binding died for $name")
            onServiceChanged(null)
          }

          override fun onNullBinding(name: ComponentName) {
            ACDCLog.w(TAG, "Null binding from $name")
            onServiceChanged(null)
          }
        }
    // BIND_IMPORTANT is added only when the constructor flag asks for it.
    val flags =
        Context.BIND_AUTO_CREATE or (if (enableBindImportant) Context.BIND_IMPORTANT else 0)
    val bound =
        try {
          context.bindService(Intent(IACDCService.ACTION_BIND).setComponent(component), connection, flags)
        } catch (e: SecurityException) {
          ACDCLog.e(TAG, "Not allowed to bind $component", e)
          false
        }
    if (!bound) {
      // Android asks for an unbind even after a failed bind; some versions throw for it.
      runCatching { context.unbindService(connection) }
      return null
    }
    // Disposing unbinds this same connection object, which ends its callbacks.
    return ConcreteSubscription(TAG) { context.unbindService(connection) }
  }
}
