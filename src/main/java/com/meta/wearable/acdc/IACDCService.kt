/*
 * Defines the Binder contract for the companion's linked-app service: six calls, each sending one
 * request Parcelable and getting back one Parcelable or null. Stub turns an incoming transaction
 * into a call on its implementation. Proxy turns a call into a transaction on a remote binder.
 * Both must agree on the transaction codes, the descriptor token and the parcel layout.
 * asInterface picks one of them for a bound binder.
 */
package com.meta.wearable.acdc

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

/**
 * The companion app's linked-app service, written by hand in the shape an AIDL compiler gives:
 * the app sends one request Parcelable per call and gets back the Success or the Failure
 * Parcelable of that call (null when the service has nothing to say).
 */
interface IACDCService : IInterface {
  fun registerApp(request: AppRegisterRequest): Parcelable?

  fun unregisterApp(request: AppUnregisterRequest): Parcelable?

  fun leaseBtc(request: BtcLeaseRequest): Parcelable?

  fun disposeBtcLease(request: BtcDisposeLeaseRequest): Parcelable?

  fun leaseWiFi(request: WiFiLeaseRequest): Parcelable?

  /** There is no WiFi dispose request type; the lease's own request names what to dispose. */
  fun disposeWiFiLease(request: WiFiLeaseRequest): Parcelable?

  /** The service side: unpacks each call from its Parcel and packs the answer. */
  abstract class Stub : Binder(), IACDCService {
    init {
      // Lets queryLocalInterface in asInterface return this stub directly within the same process.
      attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
      // This query carries no token, so it is answered before enforceInterface.
      if (code == INTERFACE_TRANSACTION) {
        reply?.writeString(DESCRIPTOR)
        return true
      }
      // Relies on the six codes being consecutive. Other codes get Binder's default handling,
      // which is also why the else branch below can only be DISPOSE_WIFI_LEASE.
      if (code < TRANSACTION_REGISTER || code > TRANSACTION_DISPOSE_WIFI_LEASE) {
        return super.onTransact(code, data, reply, flags)
      }
      // Rejects a parcel whose leading token is not DESCRIPTOR, the token Proxy.call writes first.
      data.enforceInterface(DESCRIPTOR)
      val response =
          when (code) {
            TRANSACTION_REGISTER -> registerApp(AppRegisterRequest.CREATOR.createFromParcel(data))
            TRANSACTION_UNREGISTER ->
                unregisterApp(AppUnregisterRequest.CREATOR.createFromParcel(data))
            TRANSACTION_BTC_LEASE -> leaseBtc(BtcLeaseRequest.CREATOR.createFromParcel(data))
            TRANSACTION_DISPOSE_BTC_LEASE ->
                disposeBtcLease(BtcDisposeLeaseRequest.CREATOR.createFromParcel(data))
            TRANSACTION_WIFI_LEASE -> leaseWiFi(WiFiLeaseRequest.CREATOR.createFromParcel(data))
            else -> disposeWiFiLease(WiFiLeaseRequest.CREATOR.createFromParcel(data))
          }
      // Reply layout: an exception header, then the response with its class name, or a null marker
      // that reads back as null.
      reply?.writeNoException()
      reply?.writeParcelable(response, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
      return true
    }
  }

  private class Proxy(private val remote: IBinder) : IACDCService {
    override fun asBinder(): IBinder = remote

    private fun call(code: Int, request: Parcelable): Parcelable? {
      val data = Parcel.obtain()
      val reply = Parcel.obtain()
      try {
        data.writeInterfaceToken(DESCRIPTOR)
        // Written without a class name, because Stub reads each request with its CREATOR directly.
        request.writeToParcel(data, 0)
        // Flags 0 make a two-way call: transact returns once the service has filled reply.
        remote.transact(code, data, reply, 0)
        // Rethrows an exception the service wrote into the reply header.
        reply.readException()
        @Suppress("DEPRECATION")
        return reply.readParcelable(IACDCService::class.java.classLoader)
      } finally {
        // Both parcels return to the pool even when transact or readException throws.
        reply.recycle()
        data.recycle()
      }
    }

    override fun registerApp(request: AppRegisterRequest) = call(TRANSACTION_REGISTER, request)

    override fun unregisterApp(request: AppUnregisterRequest) = call(TRANSACTION_UNREGISTER, request)

    override fun leaseBtc(request: BtcLeaseRequest) = call(TRANSACTION_BTC_LEASE, request)

    override fun disposeBtcLease(request: BtcDisposeLeaseRequest) =
        call(TRANSACTION_DISPOSE_BTC_LEASE, request)

    override fun leaseWiFi(request: WiFiLeaseRequest) = call(TRANSACTION_WIFI_LEASE, request)

    override fun disposeWiFiLease(request: WiFiLeaseRequest) =
        call(TRANSACTION_DISPOSE_WIFI_LEASE, request)
  }

  companion object {
    const val DESCRIPTOR = "com.meta.wearable.acdc.IACDCService"

    /** The intent action the companion app's service answers. */
    const val ACTION_BIND = "com.meta.wearable.acdc.action.BIND_LINKED_APP_SERVICE"

    /** Failure codes of the Failure Parcelables. */
    const val ERROR_NOT_APPROVED = 1
    const val ERROR_NOT_REGISTERED = 2
    const val ERROR_INVALID_REQUEST = 3
    const val ERROR_UNSUPPORTED = 4

    /**
     * Stub's range check assumes REGISTER is the lowest code and DISPOSE_WIFI_LEASE the highest,
     * with no gaps between them.
     */
    private const val TRANSACTION_REGISTER = IBinder.FIRST_CALL_TRANSACTION
    private const val TRANSACTION_UNREGISTER = IBinder.FIRST_CALL_TRANSACTION + 1
    private const val TRANSACTION_BTC_LEASE = IBinder.FIRST_CALL_TRANSACTION + 2
    private const val TRANSACTION_DISPOSE_BTC_LEASE = IBinder.FIRST_CALL_TRANSACTION + 3
    private const val TRANSACTION_WIFI_LEASE = IBinder.FIRST_CALL_TRANSACTION + 4
    private const val TRANSACTION_DISPOSE_WIFI_LEASE = IBinder.FIRST_CALL_TRANSACTION + 5

    /** The local stub in the same process, else a proxy that sends Parcels through [binder]. */
    @JvmStatic
    fun asInterface(binder: IBinder?): IACDCService? {
      binder ?: return null
      // A binder from another process has no local interface, so the cast gives null and a Proxy
      // wraps it.
      return binder.queryLocalInterface(DESCRIPTOR) as? IACDCService ?: Proxy(binder)
    }
  }
}
