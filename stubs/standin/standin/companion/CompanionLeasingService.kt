// Stands in for the companion app's link leases: its linked-app service granting a registered
// app the Bluetooth Classic and WiFi links to the glasses, and taking them back.
package standin.companion

import android.os.Parcelable
import com.meta.wearable.acdc.BtcDisposeLeaseRequest
import com.meta.wearable.acdc.BtcDisposeLeaseResponseFailure
import com.meta.wearable.acdc.BtcDisposeLeaseResponseSuccess
import com.meta.wearable.acdc.BtcLeaseRequest
import com.meta.wearable.acdc.BtcLeaseResponseFailure
import com.meta.wearable.acdc.BtcLeaseResponseSuccess
import com.meta.wearable.acdc.IACDCService
import com.meta.wearable.acdc.WiFiLeaseDisposeResponseFailure
import com.meta.wearable.acdc.WiFiLeaseDisposeResponseSuccess
import com.meta.wearable.acdc.WiFiLeaseRequest
import com.meta.wearable.acdc.WiFiLeaseResponse
import com.meta.wearable.acdc.WiFiLeaseResponseFailure
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/** Install with CompanionStandIn.install(app, service = CompanionLeasingService::class.java). */
class CompanionLeasingService : CompanionLinkedAppService() {
  companion object {
    /** Lease ids granted and not yet handed back, with the kind ("btc" or "wifi"). */
    val activeLeases = ConcurrentHashMap<String, String>()

    /** The BT MAC the BTC lease names. */
    val btcAddress = byteArrayOf(0x02, 0x00, 0x00, 0x00, 0x00, 0x01)
  }

  private fun registered() = CompanionStandIn.registeredApps.containsKey(callingPackage() ?: "")

  override fun leaseBtc(request: BtcLeaseRequest): Parcelable {
    if (!registered()) {
      return BtcLeaseResponseFailure(request.leaseId, IACDCService.ERROR_NOT_REGISTERED, "Not registered")
    }
    activeLeases[request.leaseId] = "btc"
    return BtcLeaseResponseSuccess(btcAddress, request.leaseId)
  }

  override fun disposeBtcLease(request: BtcDisposeLeaseRequest): Parcelable =
      if (activeLeases.remove(request.leaseId) != null) BtcDisposeLeaseResponseSuccess(request.leaseId)
      else BtcDisposeLeaseResponseFailure(IACDCService.ERROR_INVALID_REQUEST, "Unknown lease")

  override fun leaseWiFi(request: WiFiLeaseRequest): Parcelable {
    if (!registered()) {
      return WiFiLeaseResponseFailure(IACDCService.ERROR_NOT_REGISTERED, "Not registered")
    }
    activeLeases[request.leaseId] = "wifi"
    val address = InetAddress.getLoopbackAddress().address
    // No port: the SDK's links go where its acdc.WIRED_PORT setting points.
    return WiFiLeaseResponse(address, if (address.size == 4) 4 else 6, 0)
  }

  override fun disposeWiFiLease(request: WiFiLeaseRequest): Parcelable =
      if (activeLeases.remove(request.leaseId) != null) WiFiLeaseDisposeResponseSuccess()
      else WiFiLeaseDisposeResponseFailure(IACDCService.ERROR_INVALID_REQUEST, "Unknown lease")
}
