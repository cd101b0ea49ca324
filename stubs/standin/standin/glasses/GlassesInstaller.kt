// Stands in for pairing the glasses with the phone: the glasses stand-in is started, listed with
// the companion app stand-in (so its manifest names them) and the app's wired-host setting points
// at its port on this machine.
package standin.glasses

import android.app.Application
import android.os.Bundle
import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.manifest.Manifest
import com.meta.wearable.acdc.sdk.LinkedAppManagerImpl
import org.robolectric.Shadows.shadowOf
import standin.companion.CompanionStandIn

/** The returned glasses serve no service yet: install the service stand-ins on them. */
fun installGlasses(
    app: Application,
    name: String = "Glasses",
    deviceType: Int = 0x0102,
    bleAddress: String = "00:11:22:33:44:55",
): GlassesStandIn {
  val deviceKey = PrivateKey.generate()
  val glasses = GlassesStandIn(deviceKey).start()
  CompanionStandIn.knownGlasses.add(
      Manifest.Device(deviceKey.recoverPublicKey(), deviceType, name, bleAddress))
  val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
  info.metaData = (info.metaData ?: Bundle()).apply { putInt(LinkedAppManagerImpl.KEY_WIRED_PORT, glasses.port) }
  return glasses
}
