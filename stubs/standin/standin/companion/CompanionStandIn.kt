// Stands in for the companion app (package com.facebook.stella) on the phone: its installed
// package and signature, its linked-app service and the registration state it keeps. Installed
// into Robolectric's package manager and service binding by the tests and the example.
package standin.companion

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.airshield.security.PublicKey
import com.facebook.wearable.manifest.Manifest
import com.meta.wearable.acdc.IACDCService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object CompanionStandIn {
  const val PACKAGE = "com.facebook.stella"
  const val VERSION_CODE = 300L

  /** The certificate the companion is signed with; the SDK trusts its hash. */
  val SIGNATURE = Signature("standin.companion signing certificate".toByteArray())

  /** The companion's authority key, which signs every manifest it hands out. */
  val authorityKey: PrivateKey = PrivateKey.generate()

  /** Apps the user let link with the glasses (the consent screen's answer). */
  val approvedApps: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Registered apps and the app key each registered with. */
  val registeredApps = ConcurrentHashMap<String, PublicKey>()

  /** Glasses paired with the companion; every manifest lists them. */
  val knownGlasses = CopyOnWriteArrayList<Manifest.Device>()

  val component = ComponentName(PACKAGE, CompanionLinkedAppService::class.java.name)

  /**
   * The companion runs in its own process: the app must not reach the service object, only send
   * Parcels to it, so the binder handed out exposes no local interface.
   */
  private fun crossProcess(binder: IBinder): IBinder =
      object : Binder() {
        // Calls still run on the caller's own thread, unlike a real cross-process binder, whose
        // calls run on a binder thread of the service's process.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            binder.transact(code, data, reply, flags)
      }

  fun approve(packageName: String) {
    approvedApps.add(packageName)
  }

  /** Revoking the consent also ends the registration, as the companion's settings do. */
  fun revoke(packageName: String) {
    approvedApps.remove(packageName)
    registeredApps.remove(packageName)
  }

  fun reset() {
    approvedApps.clear()
    registeredApps.clear()
    knownGlasses.clear()
  }

  /**
   * Installs the companion package with [signature] and its linked-app service. Pass another
   * signature to play an impostor that the SDK must not bind.
   */
  fun install(
      app: Application,
      signature: Signature = SIGNATURE,
      service: Class<out CompanionLinkedAppService> = CompanionLinkedAppService::class.java,
  ) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(
        PackageInfo().apply {
          packageName = PACKAGE
          longVersionCode = VERSION_CODE
          signatures = arrayOf(signature)
          applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
    // The binder reports the app's own uid as the caller; the companion looks the package up by it.
    pm.setPackagesForUid(android.os.Process.myUid(), app.packageName)
    pm.addServiceIfNotPresent(component)
    pm.addIntentFilterForService(component, IntentFilter(IACDCService.ACTION_BIND))
    // The service is created once here, at install, unlike Android, which creates a bound service
    // on the first bind and destroys it once all clients unbind.
    val binder = Robolectric.setupService(service).onBind(Intent(IACDCService.ACTION_BIND))
    shadowOf(app).setComponentNameAndServiceForBindService(component, crossProcess(binder))
  }
}
