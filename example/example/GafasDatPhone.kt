/*
 * Prepares the phone for the GafasDat module. install registers the key store provider and the
 * companion, starts a fresh attestation server and writes the app's DAT settings into the package
 * manager's record, with the server's URL among them. It then creates an installed APK file and
 * bonds the glasses. turn and command are reached from ExpoHost through the TURNS and COMMANDS
 * tables, and they set what the companion's screens answer.
 */
package example

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.os.Bundle
import android.os.Parcel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import org.robolectric.Shadows.shadowOf
import standin.attestation.AttestationServer
import standin.companion.CompanionApp
import standin.companion.CompanionScreens
import standin.keystore.AndroidKeyStoreProvider

/**
 * The phone's part for GafasDat: the companion app with its screens, the attestation server, the
 * hardware key store, the glasses bonded over Bluetooth, the app's own settings (the manifest
 * meta-data a real app would carry) and its installed files.
 */
object GafasDatPhone {
  /**
   * The server and the app's settings get the same token, so the token the app reads is the one
   * the server was built with.
   */
  const val CLIENT_TOKEN = "mellatix-client-token"
  /**
   * Holds the latest server, so that installing again closes the previous one.
   */
  var attestation: AttestationServer? = null

  fun install(app: Application) {
    AndroidKeyStoreProvider.install()
    CompanionApp.install(app)
    // The old server is closed before the new one takes its place.
    val server = AttestationServer(CLIENT_TOKEN).also { attestation?.close(); attestation = it }
    // This is the package manager's own record, so app info read later sees the meta-data written
    // here.
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
    // Other stand-ins (the glasses' port) put their settings beside these.
    info.metaData = (info.metaData ?: Bundle()).apply {
      putString(DatConfiguration.KEY_APPLICATION_ID, "1234567890")
      putString(DatConfiguration.KEY_APP_NAME, "MellaTix")
      putString(DatConfiguration.KEY_CLIENT_TOKEN, CLIENT_TOKEN)
      // The endpoint is the URL of the server started a few lines above.
      putString(DatConfiguration.KEY_ATTESTATION_ENDPOINT, server.url)
    }
    installedApk(app)
    bondGlasses(app)
  }

  /** Where Android puts an installed app: its base APK and native library folder (SoLoader reads both). */
  private fun installedApk(app: Application) {
    val info = app.applicationInfo
    val apk = File(info.dataDir, "base.apk")
    // The archive holds a single empty AndroidManifest.xml entry; use closes the stream even if
    // writing fails.
    ZipOutputStream(apk.outputStream()).use {
      it.putNextEntry(ZipEntry("AndroidManifest.xml"))
      it.closeEntry()
    }
    info.sourceDir = apk.path
    // mkdirs makes sure the folder exists, even while it holds no libraries.
    info.nativeLibraryDir = File(info.dataDir, "lib").apply { mkdirs() }.path
  }

  /** The glasses are paired with the phone as a wearable headset, which registration looks for. */
  private fun bondGlasses(app: Application) {
    // The grant comes before any Bluetooth call, so code that checks this permission before
    // reading bonded devices finds it granted.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val glasses = adapter.getRemoteDevice("02:00:00:00:00:01")
    shadowOf(glasses).setName("Gafas")
    shadowOf(glasses).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
    // BluetoothClass has no public constructor that takes a class value, so the value is written
    // to a parcel and read back through CREATOR.
    val parcel = Parcel.obtain()
    parcel.writeInt(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
    // Rewinding to position 0 lets createFromParcel read the int just written.
    parcel.setDataPosition(0)
    shadowOf(glasses).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
    parcel.recycle()
    // These glasses become the adapter's only bonded device.
    shadowOf(adapter).setBondedDevices(setOf(glasses))
  }

  /** Runs the companion screens the app opened; tells which ones, as the user would see them. */
  fun turn(host: ExpoHost): List<String> =
      CompanionApp.answer(host.activity, 0).map { "pantalla ${it.intent.data ?: "Meta AI"}" }

  /**
   * `companion permiso ALLOW_ONCE|ALLOW_ALWAYS|DENY`, `companion registro acepta|cancela|ignora`,
   * `companion devmode si|no`: what the user answers on the companion's screens.
   */
  fun command(args: List<String>) {
    // A missing value becomes "": "registro" alone means ACCEPT, "devmode" alone turns developer
    // mode off, and "permiso" alone stores "".
    val value = args.getOrElse(1) { "" }
    // An unknown or missing first word changes nothing.
    when (args.getOrNull(0)) {
      "permiso" -> CompanionScreens.permissionAnswer = value
      "registro" ->
          CompanionScreens.registrationAnswer =
              when (value) {
                "cancela" -> CompanionScreens.Answer.CANCEL
                "ignora" -> CompanionScreens.Answer.IGNORE
                else -> CompanionScreens.Answer.ACCEPT
              }
      "devmode" -> CompanionScreens.devMode = value == "si"
    }
  }
}
