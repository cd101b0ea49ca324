// Stands in for the companion app's linked-app service: answers app registration with a manifest
// of the glasses it knows, signed with its authority key, and unregistration. Lease calls answer
// ERROR_UNSUPPORTED here; CompanionLeasingService, a subclass, grants them.
package standin.companion

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import com.facebook.wearable.airshield.security.PublicKey
import com.facebook.wearable.manifest.Manifest
import com.facebook.wearable.manifest.PeerType
import com.meta.wearable.acdc.AppRegisterRequest
import com.meta.wearable.acdc.AppRegistrationResponseFailure
import com.meta.wearable.acdc.AppRegistrationResponseSuccess
import com.meta.wearable.acdc.AppUnregisterRequest
import com.meta.wearable.acdc.AppUnregistrationResponseFailure
import com.meta.wearable.acdc.AppUnregistrationResponseSuccess
import com.meta.wearable.acdc.BtcDisposeLeaseRequest
import com.meta.wearable.acdc.BtcDisposeLeaseResponseFailure
import com.meta.wearable.acdc.BtcLeaseRequest
import com.meta.wearable.acdc.BtcLeaseResponseFailure
import com.meta.wearable.acdc.IACDCService
import com.meta.wearable.acdc.WiFiLeaseDisposeResponseFailure
import com.meta.wearable.acdc.WiFiLeaseRequest
import com.meta.wearable.acdc.WiFiLeaseResponseFailure
import java.io.File

open class CompanionLinkedAppService : Service() {
  /** The calling app, as the binder tells it. */
  protected fun callingPackage(): String? =
      packageManager.getPackagesForUid(Binder.getCallingUid())?.firstOrNull()

  open fun registerApp(request: AppRegisterRequest): Parcelable {
    val caller = callingPackage()
    if (caller == null || caller !in CompanionStandIn.approvedApps) {
      return AppRegistrationResponseFailure(IACDCService.ERROR_NOT_APPROVED, "$caller is not approved")
    }
    val appKey =
        try {
          PublicKey.fromBytes(request.appPublicKey ?: ByteArray(0))
        } catch (e: IllegalArgumentException) {
          return AppRegistrationResponseFailure(IACDCService.ERROR_INVALID_REQUEST, "Bad app key")
        }
    CompanionStandIn.registeredApps[caller] = appKey
    val manifest =
        Manifest.build(
            CompanionStandIn.authorityKey,
            appKey,
            PeerType.AppFirstParty,
            CompanionStandIn.knownGlasses.toList())
    // The manifest goes over as a file descriptor, as a large manifest would.
    val file = File.createTempFile("manifest", ".bin", cacheDir).apply { writeBytes(manifest) }
    val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    file.delete()
    return AppRegistrationResponseSuccess(
        pfd, CompanionStandIn.authorityKey.recoverPublicKey().toByteArray())
  }

  open fun unregisterApp(request: AppUnregisterRequest): Parcelable {
    val caller = callingPackage()
    if (caller == null || CompanionStandIn.registeredApps.remove(caller) == null) {
      return AppUnregistrationResponseFailure(IACDCService.ERROR_NOT_REGISTERED, "$caller is not registered")
    }
    CompanionStandIn.approvedApps.remove(caller)
    return AppUnregistrationResponseSuccess()
  }

  open fun leaseBtc(request: BtcLeaseRequest): Parcelable =
      BtcLeaseResponseFailure(request.leaseId, IACDCService.ERROR_UNSUPPORTED, "No BTC leases")

  open fun disposeBtcLease(request: BtcDisposeLeaseRequest): Parcelable =
      BtcDisposeLeaseResponseFailure(IACDCService.ERROR_UNSUPPORTED, "No BTC leases")

  open fun leaseWiFi(request: WiFiLeaseRequest): Parcelable =
      WiFiLeaseResponseFailure(IACDCService.ERROR_UNSUPPORTED, "No WiFi leases")

  open fun disposeWiFiLease(request: WiFiLeaseRequest): Parcelable =
      WiFiLeaseDisposeResponseFailure(IACDCService.ERROR_UNSUPPORTED, "No WiFi leases")

  private val binder =
      object : IACDCService.Stub() {
        override fun registerApp(request: AppRegisterRequest) =
            this@CompanionLinkedAppService.registerApp(request)

        override fun unregisterApp(request: AppUnregisterRequest) =
            this@CompanionLinkedAppService.unregisterApp(request)

        override fun leaseBtc(request: BtcLeaseRequest) = this@CompanionLinkedAppService.leaseBtc(request)

        override fun disposeBtcLease(request: BtcDisposeLeaseRequest) =
            this@CompanionLinkedAppService.disposeBtcLease(request)

        override fun leaseWiFi(request: WiFiLeaseRequest) =
            this@CompanionLinkedAppService.leaseWiFi(request)

        override fun disposeWiFiLease(request: WiFiLeaseRequest) =
            this@CompanionLinkedAppService.disposeWiFiLease(request)
      }

  override fun onBind(intent: Intent): IBinder = binder
}
